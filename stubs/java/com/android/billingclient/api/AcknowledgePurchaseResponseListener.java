/*
 * Stand-in for Play Billing (not served by the registries here): told how an acknowledgement ended.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
