package com.tellafen.piratecards;

import java.security.Permission;

/** Turns System.exit into a SecurityException for the length of one call, so the JVM lives on. */
public final class ExitTrap extends SecurityManager {
    /** Returns the exception that stood for System.exit, or null when the call did not exit. */
    public static SecurityException run(Runnable call) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            call.run();
            return null;
        } catch (SecurityException exit) {
            return exit;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        throw new SecurityException("System.exit(" + status + ")");
    }
}
