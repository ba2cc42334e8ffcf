/*
 * Stand-in for Google Mobile Ads (not served by the registries here): told when initialization is done.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
