package com.zenbevio.dt;

import android.content.Context;

public class AppExit {
    /**
     * Does nothing; the context is ignored.
     */
    public static void exit(Context context) {
    }
}
