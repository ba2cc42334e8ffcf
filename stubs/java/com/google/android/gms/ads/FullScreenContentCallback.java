/*
 * Stand-in for Google Mobile Ads (not served by the registries here): told when a full-screen ad closes or
 * cannot show.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
