/*
 * Stand-in for the User Messaging Platform (not served by the registries here): hands out the consent state
 * and gathers consent; the form needs no answer here, so it is through at once.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final ConsentInformation information = new ConsentInformation();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) { return information; }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            information.gathered = true;
            listener.onConsentFormDismissed(null);
        });
    }
}
