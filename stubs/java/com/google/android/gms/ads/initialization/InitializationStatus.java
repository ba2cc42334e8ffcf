/*
 * Stand-in for Google Mobile Ads (not served by the registries here): the state initialization ended in.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
