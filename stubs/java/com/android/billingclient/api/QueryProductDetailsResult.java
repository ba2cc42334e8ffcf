/*
 * Stand-in for Play Billing (not served by the registries here): the products a query found.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> products;

    public QueryProductDetailsResult(List<ProductDetails> products) { this.products = products; }

    public List<ProductDetails> getProductDetailsList() { return products; }
}
