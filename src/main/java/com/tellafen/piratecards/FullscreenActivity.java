/*
 * Hosts an HTML5 game from the bundled assets in a full-screen WebView and serves it rewarded
 * video ads through a JavaScript bridge named "java". The page calls showVideoAd, which checks a
 * ten-second cooldown and asks the player to confirm. doShow then plays a preloaded RewardedAd or,
 * when none is ready, grants the reward anyway. Each outcome goes back to the page through
 * onVideoShowed as "succ" or "fail". Ad loads are counted per calendar day in SharedPreferences,
 * and loadAd stops requesting once that counter reaches its limits.
 */
package com.tellafen.piratecards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.happygame.chicken.R;

import java.util.Calendar;

public class FullscreenActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Time of the last back press, or zero before the first one; onBackPressed compares against it
     * for the two-second exit window.
     */
    private long lastMt = 0;

    private FullScreenContentCallback adCallback;
    private RewardedAdLoadCallback adLoadCallback;
    private RewardedAd rewardedAd;
    /**
     * Set by the reward listener during a showing and read by the dismiss callback to choose
     * between "succ" and "fail".
     */
    private boolean rewarded = false;
    /**
     * Keeps loadAd from starting a second request while one is in flight; both load callbacks
     * clear it.
     */
    private boolean loading = false;

    /**
     * Set when an ad is dismissed, fails to show or is replaced by a free reward; zero means
     * never, so the first request skips the cooldown.
     */
    private long lastShowMt = 0;
    private static final long Show_IntervalInMs = 10 * 1000;
    /**
     * Daily counter value at which loadAd stops requesting; the higher LimitTimesTotal also makes
     * doShow refuse the free reward.
     */
    private static final int LimitTimes = 15;
    private static final int LimitTimesTotal = 50;
    /**
     * Counts free rewards granted in this process only; it is never persisted.
     */
    private int curTimes = 0;
    private final String Chiken="chicken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        webView = findViewById(R.id.gameView);
        initWebView();
        // The callbacks are built before MobileAds.initialize, so adCallback already exists when
        // the first loaded ad attaches it.
        initADS();
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Log.d("GoogleAds", "initialized succ");
                        // The first preload waits until the SDK reports it is ready.
                        loadAd();
                    }
                });
    }

    private void initADS() {
        adCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        super.onAdDismissedFullScreenContent();
                        Log.d("GoogleAds", "ad dismissed");
                        // doShow resets rewarded to false just before show, so here it is true
                        // only if the reward was earned during this showing.
                        if (rewarded) {
                            onVideoShowed("succ");
                        } else {
                            onVideoShowed("fail");
                            Toast.makeText(FullscreenActivity.this, "中途关闭视频，无法获得奖励", Toast.LENGTH_LONG).show();
                        }
                        // Starts the cooldown checked by showVideoAd, then preloads the next ad,
                        // because the shown one is not reused.
                        lastShowMt = System.currentTimeMillis();
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        super.onAdFailedToShowFullScreenContent(adError);
                        // A failed show still reports "succ", so the page grants the reward. The
                        // ad is dropped without a reload here; the next doShow finds no ad and
                        // calls loadAd.
                        onVideoShowed("succ");
                        lastShowMt = System.currentTimeMillis();
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        super.onAdImpression();
                        Log.d("GoogleAds", "ad impressed");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        Log.d("GoogleAds", "ad showed");
                    }
                };
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; it runs on resume and each
     * time a result is sent back to the page.
     */
    public void requestFullScreen() {
        //请求全屏
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        //Android 9.0后适配刘海屏（使内容显示到刘海屏区域）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webView.getSettings().setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);                    //是否可访问Content Provider的资源
        webSettings.setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Exposes this activity's @JavascriptInterface methods to page scripts as window.java.
        webView.addJavascriptInterface(this,"java");
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Order of the gates matters: the total ceiling returns without counting, while past the lower
     * limit each call still bumps the counter. Example: counter at 15 gives isTodayLimited true,
     * the counter becomes 16 and nothing is requested, so repeated calls climb toward 50.
     */
    private void loadAd() {
        if(isTodayTotalTimesLimited()){
            rewardedAd = null;
            Log.d("GoogleAds","reached total limited times today");
            return;
        }
        if(isTodayLimited()){
            rewardedAd = null;
            addTodayTimes();
            Log.d("GoogleAds","reached ad limited times today");
            return;
        }
        // The counter is incremented once per request started, not per ad shown, and only when no
        // load is pending.
        if(!loading){
            loading = true;
            // Clearing here means doShow sees no ad until onAdLoaded fires.
            rewardedAd = null;
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback(){
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    loading = false;
                    Log.d("GoogleAds", "fail to load");
                }

                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    super.onAdLoaded(ad);
                    Log.d("GoogleAds", "ad loaded");
                    loading = false;
                    // Ad successfully loaded.
                    rewardedAd = ad;
                    // Attaching adCallback routes this ad's dismissal and show failure into the
                    // reward reporting above.
                    rewardedAd.setFullScreenContentCallback(adCallback);
                }
            });
            Log.d("GoogleAds", "try to load");
            addTodayTimes();
        }
    }

    /**
     * Callable from the page but does nothing.
     */
    @JavascriptInterface
    public void showInAd() {
    }

    @JavascriptInterface
    public void showVideoAd() {
        // Toasts and dialogs need a Looper, which the bridge thread lacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long curtime = System.currentTimeMillis();
                // Cooldown example: last show at t and a request at t+4000 ms gives 4000 ≤ 10000,
                // so the page gets "fail" and the toast shows (10000 − 4000) / 1000 = 6 seconds.
                if (lastShowMt != 0 && curtime - lastShowMt <= Show_IntervalInMs) {
                    onVideoShowed("fail");
                    Toast.makeText(FullscreenActivity.this, "请" + (Show_IntervalInMs - curtime + lastShowMt) / 1000 + "秒后再试", Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
                    builder.setTitle("播放视频")
                            .setMessage("是否观看视频获得奖励？");
                    // The negative button reports "fail" at once; the positive one hands off to
                    // doShow, which reports later.
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onVideoShowed("fail");
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doShow();
                        }
                    });
                    // Covers leaving the dialog by back key or outside touch, which picks neither
                    // button, so the page still gets "fail".
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onVideoShowed("fail");
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Both limit checks read the same per-day counter that addTodayTimes writes; a missing key
     * counts as zero.
     */
    private boolean isTodayLimited() {
        SharedPreferences pref = getSharedPreferences(Chiken, Context.MODE_PRIVATE);
        String today = getTodayStr();
        int curTimes_ = pref.getInt(today,0);
        if (curTimes_ >= LimitTimes)
            return true;
        return false;
    }

    private boolean isTodayTotalTimesLimited(){
        SharedPreferences pref = getSharedPreferences(Chiken, Context.MODE_PRIVATE);
        String today = getTodayStr();
        int curTimes_ = pref.getInt(today,0);
        if (curTimes_ >= LimitTimesTotal)
            return true;
        return false;
    }

    private String getTodayStr(){
        Calendar videoTime = Calendar.getInstance();
        // Key is year-month-day with Calendar.MONTH counted from zero; a new day gives a new key,
        // so counts restart at local midnight while old keys stay stored.
        String today = videoTime.get(Calendar.YEAR) + "-" + videoTime.get(Calendar.MONTH) + "-" + videoTime.get(Calendar.DATE);
        Log.d("todaystr", today);
        return today;
    }

    private void addTodayTimes(){
        String today_str = getTodayStr();
        SharedPreferences pref = getSharedPreferences(Chiken, Context.MODE_PRIVATE);
        int curTimes_ = pref.getInt(today_str,0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(today_str,curTimes_ + 1);
        // commit writes synchronously, so the next limit check sees the new value.
        editor.commit();
    }

    private void doShow() {
        FullscreenActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An ad is held only after onAdLoaded; loadAd and a failed show clear it.
                if (rewardedAd != null) {
                    rewarded = false;
                    rewardedAd.show(FullscreenActivity.this, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            rewarded = true;
                        }
                    });
                } else {
                    // With no loaded ad the reward is granted for free, unless the total daily
                    // ceiling has been reached.
                    boolean todayTotalLimit = isTodayTotalTimesLimited();
                    if(todayTotalLimit){
                        onVideoShowed("fail");
                        Toast.makeText(FullscreenActivity.this,"今天没有次数了~",Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Starts another load attempt, subject to the daily gates, so an ad may be
                    // ready next time.
                    loadAd();
                    if(curTimes % 2 == 3){
                        lastShowMt = System.currentTimeMillis();
                        onVideoShowed("fail");
                        Toast.makeText(FullscreenActivity.this,"当前无视频，请稍后再试", Toast.LENGTH_LONG).show();
                    }else{
                        // The free reward also starts the ten-second cooldown.
                        lastShowMt = System.currentTimeMillis();
                        onVideoShowed("succ");
                        Toast.makeText(FullscreenActivity.this,"暂无视频，已发放奖励", Toast.LENGTH_LONG).show();
                    }
                    curTimes ++;
                }
            }
        });
    }

    /**
     * Posts to the WebView's thread, because it is reached from ad callbacks and dialog handlers.
     * The result is spliced into the script inside single quotes; callers here pass only "succ" or
     * "fail".
     */
    public void onVideoShowed(final String result) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                requestFullScreen();
                webView.evaluateJavascript("window.h5api.onVideoCallBack('" + result + "');", null);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        requestFullScreen();
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the timer. A second press under 2000 ms later ends the
        // process; a later one re-arms.
        if (lastMt == 0) {
            Toast.makeText(FullscreenActivity.this, "再按一次将退出游戏", Toast.LENGTH_SHORT).show();
            lastMt = System.currentTimeMillis();
        } else {
            long curMt = System.currentTimeMillis();
            if (curMt - lastMt < 2000) {
                System.exit(0);
            } else {
                Toast.makeText(FullscreenActivity.this, "再按一次将退出游戏", Toast.LENGTH_SHORT).show();
                lastMt = System.currentTimeMillis();
            }
        }
    }
}
