/*
 * Stand-in for Play Billing (not served by the registries here): receives queried products.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
