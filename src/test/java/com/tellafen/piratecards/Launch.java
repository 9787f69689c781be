package com.tellafen.piratecards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.happygame.chicken.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/**
 * Starts the app in Robolectric, its host here, as a phone's launcher does, and prints what it
 * loaded: mvn -q test -Dtest=Launch. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @SuppressWarnings("unchecked")
    static ActivityController<FullscreenActivity> start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launched =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<?> controller = Robolectric.buildActivity(launched, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (ActivityController<FullscreenActivity>) controller;
    }

    /** The day's key in the "chicken" preferences, as the activity makes it. */
    static String today() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-" + now.get(Calendar.DATE);
    }

    @Test
    public void run() throws ClassNotFoundException {
        FullscreenActivity activity = start().get();
        WebView page = activity.findViewById(R.id.gameView);
        System.out.println("loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("ad requests today: " + activity
                .getSharedPreferences("chicken", Context.MODE_PRIVATE).getInt(today(), 0));
    }
}
