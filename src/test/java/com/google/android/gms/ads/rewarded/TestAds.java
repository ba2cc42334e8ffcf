/*
 * Test-only: hands the Mobile Ads stand-in a rewarded ad that, when shown, earns its reward (or
 * not, when closed early) and is dismissed, as a watched ad would. Nothing outside the tests can
 * reach this.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class TestAds {
    private TestAds() {}

    public static void fill() { fill(true); }

    public static void fill(boolean watched) {
        RewardedAd.inventory = () -> new RewardedAd() {
            @Override public void show(Activity activity, OnUserEarnedRewardListener listener) {
                if (watched) listener.onUserEarnedReward(new RewardItem() {
                    @Override public int getAmount() { return 1; }
                    @Override public String getType() { return "trial"; }
                });
                callback.onAdDismissedFullScreenContent();
            }
        };
    }

    public static void empty() { RewardedAd.inventory = null; }
}
