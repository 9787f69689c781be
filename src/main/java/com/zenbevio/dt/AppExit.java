package com.zenbevio.dt;

import android.content.Context;
import android.os.Handler;

public class AppExit {
    /**
     * Ends the process through ExitRunnable, posted on the context's main looper, once the
     * caller's current work on that thread is done.
     */
    public static void exit(Context context) {
        new Handler(context.getMainLooper()).post(new ExitRunnable());
    }
}
