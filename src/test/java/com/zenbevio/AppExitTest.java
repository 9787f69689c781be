/*
 * Checks two AppExit.exit variants that end the process only after a delay. Each call must return
 * without exiting. Running the main looper afterwards must then reach System.exit through the
 * variant's own ExitRunnable, which is identified by its class name in the trapped stack.
 */
package com.zenbevio;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tellafen.piratecards.ExitTrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppExitTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void exitEndsTheProcessThroughExitRunnableOnceTheMainLooperRuns() {
        assertNull(ExitTrap.run(() -> com.zenbevio.dt.AppExit.exit(app)));
        assertEndsThrough("com.zenbevio.dt.ExitRunnable");
        assertNull(ExitTrap.run(() -> com.zenbevio.iq.AppExit.exit(app)));
        assertEndsThrough("com.zenbevio.iq.ExitRunnable");
    }

    private void assertEndsThrough(String runnable) {
        // If idling the looper reaches no exit, the result is null and the next line throws, which
        // fails the test.
        SecurityException exit = ExitTrap.run(() -> shadowOf(Looper.getMainLooper()).idle());
        assertTrue(Arrays.stream(exit.getStackTrace()).anyMatch(f -> f.getClassName().equals(runnable)));
    }
}
