/*
 * Ends the whole process when run, as posted by AppExit.exit.
 */
package com.zenbevio.iq;

final class ExitRunnable implements Runnable {
    @Override
    public void run() {
        System.exit(0);
    }
}
