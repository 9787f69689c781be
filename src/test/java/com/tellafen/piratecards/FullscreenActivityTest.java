/*
 * Checks the launched game activity under Robolectric by driving its page calls, dialog buttons,
 * back presses and main-looper clock. Each test starts the activity through Launch.start and then
 * works against a recording WebView shadow. The tests read three outcomes: the scripts sent to the
 * page, the toasts shown, and the day's count in the "chicken" preferences. Static switches on
 * RewardedAd decide whether the next ad load or show fails or closes early, so a test must set
 * them before the step they affect.
 */
package com.tellafen.piratecards;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.happygame.chicken.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Instrumenting the app lets Robolectric's clock stand for System.currentTimeMillis in it.
@Config(shadows = FullscreenActivityTest.ShadowPage.class, instrumentedPackages = "com.tellafen.piratecards.FullscreenActivity")
public class FullscreenActivityTest {
    /**
     * The checks compare the activity's scripts by exact string equality, so any change in quoting
     * or spacing makes them differ.
     */
    private static final String SUCC = "window.h5api.onVideoCallBack('succ');";
    private static final String FAIL = "window.h5api.onVideoCallBack('fail');";

    /** Keeps every script run on the page, where the stock shadow keeps only the last. */
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        /**
         * The scripts are kept in call order, which is what lets the assertions compare whole
         * lists such as SUCC then FAIL.
         */
        final List<String> told = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            told.add(script);
        }
    }

    /**
     * The application's preferences start empty in each test, so the count is 0 unless a test
     * writes one before start().
     */
    private final SharedPreferences chicken =
            RuntimeEnvironment.getApplication().getSharedPreferences("chicken", Context.MODE_PRIVATE);
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;
    private WebView page;

    /**
     * This must run first, because every other helper reads activity or page.
     */
    private void start() throws ClassNotFoundException {
        controller = Launch.start();
        activity = controller.get();
        page = activity.findViewById(R.id.gameView);
    }

    private List<String> told() {
        return ((ShadowPage) Shadow.extract(page)).told;
    }

    private int count() {
        // The key is today's date string, and it reads as 0 when nothing has been stored yet.
        return chicken.getInt(Launch.today(), 0);
    }

    private void later(long ms) {
        // This moves the paused main looper's clock forward and runs every task that becomes due.
        // With 0 it runs only the tasks already posted, such as the ad callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The page's calls arrive on the WebView's bridge thread, which has no Looper. */
    private void fromPage() throws InterruptedException {
        Thread bridge = new Thread(activity::showVideoAd);
        bridge.start();
        // The join makes sure showVideoAd has returned and posted its work before later(0) runs
        // that work on the main thread.
        bridge.join();
        later(0);
    }

    /** The page asks for a video and the user presses one of the dialog's buttons. */
    private void ask(int button) throws InterruptedException {
        fromPage();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Clicking only posts the ad show, so the looper has to run before its callbacks and the
        // page script arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsThePageFullScreenWithTheBridge() throws Exception {
        start();
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertSame(activity, shadowOf(page).getJavascriptInterface("java"));
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void adIsRequestedAndCountedOnceTheSdkIsInitialized() throws Exception {
        start();
        // Launch.start idles the main looper, so the posted SDK initialization has finished and
        // the first ad request has already been counted.
        assertEquals(1, count());
    }

    @Test
    public void confirmedAdWatchedToTheRewardTellsOnlySucc() throws Exception {
        start();
        ask(BUTTON_POSITIVE);
        assertEquals(List.of(SUCC), told());
        assertEquals(0, ShadowToast.shownToastCount());
        // A count of 2 means that watching the ad led to a second request being counted, on top of
        // the one made at start.
        assertEquals(2, count());
    }

    @Test
    public void systemBarsAreHiddenOnResumeAndAfterEveryCallback() throws Exception {
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        start();
        page.setSystemUiVisibility(0);
        // Pausing and resuming runs the activity's resume path, which must hide the bars again.
        controller.pause().resume();
        assertEquals(hidden, page.getSystemUiVisibility() & hidden);
        page.setSystemUiVisibility(0);
        ask(BUTTON_NEGATIVE);
        assertEquals(hidden, page.getSystemUiVisibility() & hidden);
    }

    @Test
    public void secondBackPressWithinTwoSecondsEndsTheProcess() throws Exception {
        start();
        activity.onBackPressed();
        // The gap of 2 500 ms is longer than the two-second window, so the second press starts a
        // new window and shows a second toast instead of exiting.
        later(2500);
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("再按一次将退出游戏", ShadowToast.getTextOfLatestToast());
        later(1000);
        // The third press comes 1 000 ms after the second, inside the window, and ExitTrap returns
        // non-null only when System.exit was called.
        assertNotNull(ExitTrap.run(activity::onBackPressed));
    }

    @Test
    public void coolDownRefusesWithTheSecondsLeftForTenSeconds() throws Exception {
        start();
        ask(BUTTON_POSITIVE);
        // The cool-down starts at the first ask. After 3 500 ms, 10 000 − 3 500 = 6 500 ms remain,
        // and the expected toast shows this as 6 seconds.
        later(3500);
        activity.showVideoAd();
        later(0);
        assertEquals(List.of(SUCC, FAIL), told());
        assertEquals("请6秒后再试", ShadowToast.getTextOfLatestToast());
        // The clock now stands at 3 500 + 7 000 = 10 500 ms, past the ten seconds, so the dialog
        // is offered again.
        later(7000);
        activity.showVideoAd();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void pageCallsFromTheBridgeThreadAskAndCoolDownOnTheUiThread() throws Exception {
        start();
        ask(BUTTON_POSITIVE);
        fromPage();
        assertEquals(List.of(SUCC, FAIL), told());
        // The only toast is the cool-down refusal, because the rewarded path shows none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelAndLeavingTheDialogEachTellFailOnce() throws Exception {
        start();
        ask(BUTTON_NEGATIVE);
        assertEquals(List.of(FAIL), told());
        activity.showVideoAd();
        // Backing out of the dialog cancels it, and that must send FAIL just as the negative
        // button does.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        later(0);
        assertEquals(List.of(FAIL, FAIL), told());
    }

    @Test
    public void adClosedEarlyTellsFailWithAToast() throws Exception {
        start();
        RewardedAd.closeNextShowEarly();
        ask(BUTTON_POSITIVE);
        assertEquals(List.of(FAIL), told());
        assertEquals("中途关闭视频，无法获得奖励", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adFailingToShowRewardsAndIsDropped() throws Exception {
        start();
        RewardedAd.failNextShow();
        ask(BUTTON_POSITIVE);
        assertEquals(List.of(SUCC), told());
        // Waiting 10 001 ms clears the ten-second cool-down by one millisecond, so the second ask
        // reaches the ad path rather than the refusal.
        later(10_001);
        ask(BUTTON_POSITIVE);
        assertEquals("暂无视频，已发放奖励", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadLeavesNoAdSoTheRewardIsGrantedAndAnotherRequested() throws Exception {
        RewardedAd.failNextLoad();
        start();
        assertEquals(1, count());
        ask(BUTTON_POSITIVE);
        assertEquals(List.of(SUCC), told());
        assertEquals("暂无视频，已发放奖励", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count());
    }

    @Test
    public void fromFifteenNoAdIsRequestedButEachCallCounts() throws Exception {
        chicken.edit().putInt(Launch.today(), 15).commit();
        start();
        // At 15 the start still adds to the count, 15 → 16, and each later ask adds one more.
        assertEquals(16, count());
        ask(BUTTON_POSITIVE);
        assertEquals("暂无视频，已发放奖励", ShadowToast.getTextOfLatestToast());
        assertEquals(17, count());
    }

    @Test
    public void atFiftyNothingIsCountedAndTheFallbackRewardIsRefused() throws Exception {
        chicken.edit().putInt(Launch.today(), 50).commit();
        start();
        ask(BUTTON_POSITIVE);
        assertEquals(List.of(FAIL), told());
        assertEquals("今天没有次数了~", ShadowToast.getTextOfLatestToast());
        // At 50 the count stays unchanged and the page is told FAIL.
        assertEquals(50, count());
    }
}
