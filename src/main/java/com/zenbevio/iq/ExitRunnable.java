package com.zenbevio.iq;

final class ExitRunnable implements Runnable {
    ExitRunnable() {
    }

    /**
     * Ends the whole process at once, skipping activity lifecycle callbacks.
     */
    public void run() {
        System.exit(0);
    }
}
