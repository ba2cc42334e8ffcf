/*
 * Stand-in for Play Billing (not served by the registries here): the client SubscriptionCatalog would talk to. This
 * build creates none, so no implementation ships: nothing is ever bought here.
 */
package com.android.billingclient.api;

import android.app.Activity;

public abstract class BillingClient {
    public interface BillingResponseCode { int OK = 0; int USER_CANCELED = 1; int ERROR = 6; }
    public interface ProductType { String SUBS = "subs"; }

    public abstract boolean isReady();
    public abstract void startConnection(BillingClientStateListener listener);
    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);
    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);
    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);
    public abstract void endConnection();
}
