/*
 * Stand-in for Google Mobile Ads (not served by the registries here): a rewarded ad. No ad network is
 * reached, so a load fails with no fill and no reward is ever earned, unless code among the
 * tests hands an ad in through the package-private field inventory.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import java.util.function.Supplier;

public abstract class RewardedAd {
    /** Set only by tests; null everywhere else. */
    static Supplier<RewardedAd> inventory;

    protected FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loaded) {
        Supplier<RewardedAd> source = inventory;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (source == null) loaded.onAdFailedToLoad(new LoadAdError(3, "No fill"));
            else loaded.onAdLoaded(source.get());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
