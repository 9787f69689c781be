// Stand-in for the Google Mobile Ads SDK, which is not served: only what FullscreenActivity calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * An ad network that always has an ad, unless a test asks otherwise. Every answer is posted on the
 * main looper, later than the call.
 */
public class RewardedAd {
    private static boolean failNextLoad, closeNextShowEarly, failNextShow;
    private FullScreenContentCallback callback;

    /** For tests: the next load fails. */
    public static void failNextLoad() {
        failNextLoad = true;
    }

    /** For tests: the next show is closed before the reward. */
    public static void closeNextShowEarly() {
        closeNextShowEarly = true;
    }

    /** For tests: the next show fails to show. */
    public static void failNextShow() {
        failNextShow = true;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final RewardedAdLoadCallback loadCallback) {
        final boolean fail = failNextLoad;
        failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    loadCallback.onAdFailedToLoad(new LoadAdError());
                } else {
                    loadCallback.onAdLoaded(new RewardedAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        final boolean fail = failNextShow, early = closeNextShowEarly;
        failNextShow = closeNextShowEarly = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    callback.onAdFailedToShowFullScreenContent(new AdError());
                    return;
                }
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
                if (!early) {
                    listener.onUserEarnedReward(new RewardItem() {
                    });
                }
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
