/*
 * Stand-in for Play Billing (not served by the registries here): what a purchase flow is launched for,
 * and the owned subscription it replaces.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * build() here accepts a missing or empty product list, which Play Billing's builder rejects with
 * an IllegalArgumentException.
 */
public final class BillingFlowParams {
    final List<ProductDetailsParams> products;
    final SubscriptionUpdateParams update;

    private BillingFlowParams(List<ProductDetailsParams> products, SubscriptionUpdateParams update) {
        this.products = products;
        this.update = update;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> products;
        private SubscriptionUpdateParams update;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { products = list; return this; }
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) { update = params; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(products, update); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;
        final String offerToken;

        private ProductDetailsParams(ProductDetails details, String offerToken) {
            this.details = details;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            private String offerToken;

            public Builder setProductDetails(ProductDetails value) { details = value; return this; }
            public Builder setOfferToken(String token) { offerToken = token; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details, offerToken); }
        }
    }

    public static final class SubscriptionUpdateParams {
        public interface ReplacementMode { int WITH_TIME_PRORATION = 1; }

        final String oldPurchaseToken;
        final int replacementMode;

        private SubscriptionUpdateParams(String oldPurchaseToken, int replacementMode) {
            this.oldPurchaseToken = oldPurchaseToken;
            this.replacementMode = replacementMode;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String oldPurchaseToken;
            private int replacementMode;

            public Builder setOldPurchaseToken(String token) { oldPurchaseToken = token; return this; }
            public Builder setSubscriptionReplacementMode(int mode) { replacementMode = mode; return this; }
            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(oldPurchaseToken, replacementMode); }
        }
    }
}
