/*
 * Stand-in for the User Messaging Platform (not served by the registries here): the consent form.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }
}
