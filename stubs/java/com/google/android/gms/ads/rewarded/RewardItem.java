/*
 * Stand-in for Google Mobile Ads (not served by the registries here): the reward a user earned.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();
    String getType();
}
