/*
 * Reads subscription settings from a bundled JSON asset and wraps Play Billing to list products,
 * check owned subscriptions and start purchases, passing verified purchases to
 * SubscriptionEntitlement. Billing callbacks go through post, so results reach callers on the main
 * thread and are dropped once close has run. connect queues work in connected until a single setup
 * attempt finishes, and results whose generation no longer matches refreshGeneration are ignored.
 * In this build, load, refresh and canPurchase answer at once with fixed results and never contact
 * billing.
 */
package cn.welbevo.naturesleep;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionCatalog implements AutoCloseable {
    /**
     * Receives the product details and a user-facing message; query passes a null message only
     * when it got a non-empty list.
     */
    interface Callback { void loaded(List<ProductDetails> products, String message); }
    /**
     * Reports whether premium is active right now, plus a message to show.
     */
    interface Refresh { void done(boolean active, String message); }
    private final Context applicationContext;
    private final String packageName;
    /**
     * Stays empty when the asset is missing or unreadable, which keeps configured() false.
     */
    private final String publicKey;
    private final boolean purchasesEnabled;
    private final BillingClient client;
    /**
     * Product ids from the asset, with duplicates dropped and file order kept; every entry matches
     * the id pattern checked in the constructor.
     */
    private final ArrayList<String> ids = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Tokens with an acknowledgement in flight, so the same token is never sent twice at once.
     */
    private final Set<String> acknowledging = new HashSet<>();
    /**
     * Work waiting for the current setup attempt to finish; it is drained on the main thread.
     */
    private final ArrayList<Runnable> connected = new ArrayList<>();
    private boolean connecting;
    private boolean closed;
    private long refreshGeneration;
    /**
     * The callback from the latest purchase call; onPurchasesUpdated reports to it because billing
     * results arrive outside that call.
     */
    private Refresh purchaseUpdate;
    SubscriptionCatalog(Context context) {
        applicationContext = context.getApplicationContext();
        packageName = context.getPackageName();
        // Defaults used when the asset cannot be read or parsed.
        String key = "";
        boolean enabled = false;
        try (InputStream input = context.getAssets().open("play-billing.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[1024];
            // Copies the stream 1024 bytes at a time until read returns -1.
            for (int read; (read = input.read(bytes)) != -1;) output.write(bytes, 0, read);
            JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            key = json.optString("publicKey", "");
            enabled = json.optBoolean("purchasesEnabled", false);
            // A missing array throws into the catch, but key and enabled already hold their parsed
            // values by then.
            JSONArray array = json.getJSONArray("subscriptionProductIds");
            for (int index = 0; index < array.length(); index++) {
                String id = array.getString(index);
                // Accepts a lowercase letter or digit followed by up to 39 of those or '.', '_',
                // '-', so at most 40 characters; "premium.monthly" passes, "Premium" does not.
                if (id.matches("[a-z0-9][a-z0-9._-]{0,39}") && !ids.contains(id)) ids.add(id);
            }
        } catch (Exception ignored) {}
        publicKey = key;
        purchasesEnabled = enabled;
        // Must follow the assignments above, because verified reads ids, packageName and publicKey
        // when it checks the stored purchase.
        SubscriptionEntitlement.init(context, this::verified);
        // No billing client is created; subscriptions are not offered.
        client = null;
    }
    /**
     * Reports a pending purchase without refreshing, since it is not yet paid; otherwise
     * refreshes, and on errors it tells a user cancel apart from other failures.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean pending = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) pending = true;
            }
            if (pending && purchaseUpdate != null) {
                post(() -> purchaseUpdate.done(SubscriptionEntitlement.active(),
                        "购买正在等待批准，暂未开通 Premium。"));
                return;
            }
            // purchaseUpdate may be null here; refresh skips a null callback.
            refresh(purchaseUpdate);
            return;
        }
        if (purchaseUpdate != null) post(() -> purchaseUpdate.done(SubscriptionEntitlement.active(),
                result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                        ? "已取消购买。" : "购买暂时不可用，请重试。"));
    }
    /**
     * Needs at least one product id and a non-empty public key.
     */
    private boolean configured() { return !ids.isEmpty() && !publicKey.isEmpty(); }
    /**
     * closed is checked when the action runs, not when it is posted, so a close between the two
     * still suppresses it.
     */
    private void post(Runnable action) { main.post(() -> { if (!closed) action.run(); }); }
    /**
     * Runs ready at once and on the caller's thread when the client is ready; otherwise it queues
     * the pair, and only the first waiting caller starts a connection.
     */
    private void connect(Runnable ready, Runnable failed) {
        if (closed) return;
        if (client.isReady()) { ready.run(); return; }
        // Each queued entry checks readiness again once setup finishes, picking ready or failed at
        // that moment.
        connected.add(() -> { if (client.isReady()) ready.run(); else failed.run(); });
        if (connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                post(() -> {
                    connecting = false;
                    // Copies before clearing so callbacks that call connect again add to a fresh
                    // queue instead of the list being iterated.
                    ArrayList<Runnable> waiting = new ArrayList<>(connected);
                    connected.clear();
                    for (Runnable callback : waiting) callback.run();
                });
            }
            // Nothing to do here; the next connect sees the client not ready and starts a new
            // connection.
            @Override public void onBillingServiceDisconnected() {}
        });
    }
    boolean canPurchase() { return false; }
    void load(Callback callback) { callback.loaded(Collections.emptyList(), "订阅功能尚未开放"); }
    private void queryAndLoad(Callback callback) { query(callback); }
    private static void loadUnavailable(Callback callback) {
        callback.loaded(Collections.emptyList(), "暂时无法连接 Google Play");
    }
    /**
     * Builds one SUBS entry per configured id and asks for all of them in a single request.
     */
    private void query(Callback callback) {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(products).build(),
                (result, details) -> post(() -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        callback.loaded(Collections.emptyList(), "暂时无法获取价格，请稍后重试。");
                        return;
                    }
                    // An OK response with an empty list still gets the price-unavailable message.
                    callback.loaded(details.getProductDetailsList(),
                            details.getProductDetailsList().isEmpty() ? "暂时无法获取价格，请稍后重试。" : null);
                }));
    }
    void refresh(Refresh callback) {
        if (callback != null) callback.done(SubscriptionEntitlement.active(), "订阅功能尚未开放");
    }
    /**
     * Queries owned subscriptions, keeps only those that pass verified, and grants or clears the
     * lease to match.
     */
    private void refreshPurchases(long generation, Refresh callback) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> post(() -> {
                    // Drops the result if the generation changed while the query was running.
                    if (generation != refreshGeneration) return;
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (callback != null) callback.done(SubscriptionEntitlement.active(),
                                "暂时无法验证订阅");
                        return;
                    }
                    ArrayList<Purchase> valid = new ArrayList<>();
                    for (Purchase purchase : purchases) if (verified(purchase)) valid.add(purchase);
                    // No verified purchase means the stored lease is cleared, so active() turns
                    // false unless access comes from reviewActive.
                    if (valid.isEmpty()) {
                        SubscriptionEntitlement.clear();
                        if (callback != null) callback.done(false, "没有找到有效订阅");
                        return;
                    }
                    // The lease uses the first valid purchase, but every valid one is
                    // acknowledged.
                    SubscriptionEntitlement.grant(valid.get(0));
                    for (Purchase purchase : valid) acknowledge(purchase, callback, generation);
                    // Reported before the acknowledgements finish; a failed acknowledgement later
                    // calls the same callback a second time.
                    if (callback != null) callback.done(true, "Premium 已开通");
                }));
    }
    private void refreshOffline(long generation, Refresh callback) {
        if (generation == refreshGeneration && callback != null) {
            callback.done(SubscriptionEntitlement.active(), "暂时无法连接 Google Play");
        }
    }
    private boolean hasValidatedNetwork() {
        ConnectivityManager manager = (ConnectivityManager)
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // False when there is no capabilities object or the network is not validated.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    private void acknowledge(Purchase purchase, Refresh callback, long generation) {
        String token = purchase.getPurchaseToken();
        // Skips purchases already acknowledged, missing tokens, and tokens already in flight,
        // since add returns false for a duplicate.
        if (purchase.isAcknowledged() || token == null || token.isEmpty() || !acknowledging.add(token)) return;
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token).build(), result -> post(() -> {
            // Removed before the generation check so the token can be acknowledged again even if
            // this result is stale.
            acknowledging.remove(token);
            if (generation != refreshGeneration) return;
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && callback != null) {
                callback.done(SubscriptionEntitlement.active(),
                        "购买确认暂未完成，请保持联网并重试。");
            }
        }));
    }
    private boolean verified(Purchase purchase) {
        try {
            // Requires a non-empty token, then hands purchase state, both package names, ids,
            // products, key, JSON and signature to PurchaseEligibility.verify; malformed JSON or
            // any other exception makes it false.
            return purchase.getPurchaseToken() != null
                    && !purchase.getPurchaseToken().isEmpty()
                    && PurchaseEligibility.verify(
                            purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED,
                            packageName,
                            new JSONObject(purchase.getOriginalJson()).optString("packageName"),
                            ids, purchase.getProducts(), publicKey,
                            purchase.getOriginalJson(), purchase.getSignature());
        } catch (Exception ignored) { return false; }
    }
    /**
     * Checks settings and network, looks at owned subscriptions, then either stops, reports an
     * existing one, or launches the billing flow, as an upgrade when another product is owned.
     */
    void purchase(Activity activity, ProductDetails details, String offerToken, Refresh callback) {
        // Product ids outside the configured list and empty offer tokens are turned down before
        // any billing call.
        if (!configured() || !purchasesEnabled || !ids.contains(details.getProductId())
                || offerToken == null || offerToken.isEmpty()) {
            callback.done(SubscriptionEntitlement.active(), "订阅功能尚未开放");
            return;
        }
        if (!hasValidatedNetwork()) {
            callback.done(SubscriptionEntitlement.active(), "暂时无法连接 Google Play");
            return;
        }
        // Set before connecting so the final purchase result reaches this callback.
        purchaseUpdate = callback;
        connect(() -> client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> post(() -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        callback.done(SubscriptionEntitlement.active(), "暂时无法验证订阅");
                        return;
                    }
                    Purchase existing = null;
                    // Two verified subscriptions stop the flow, and so does any pending purchase
                    // of a configured product; within one purchase the verified check runs first.
                    for (Purchase purchase : purchases) {
                        if (verified(purchase)) {
                            if (existing != null) {
                                callback.done(true, "你已有有效订阅，请先在 Google Play 管理订阅。");
                                return;
                            }
                            existing = purchase;
                        }
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING
                                && !Collections.disjoint(ids, purchase.getProducts())) {
                            callback.done(SubscriptionEntitlement.active(),
                                    "购买正在等待批准，暂未开通 Premium。");
                            return;
                        }
                    }
                    // A single owned subscription is granted and acknowledged first; if it already
                    // covers the chosen product, no flow is launched.
                    if (existing != null) {
                        SubscriptionEntitlement.grant(existing);
                        acknowledge(existing, callback, refreshGeneration);
                        if (existing.getProducts().contains(details.getProductId())) {
                            callback.done(true, "你已有有效订阅，请先在 Google Play 管理订阅。");
                            return;
                        }
                    }
                    BillingFlowParams.ProductDetailsParams selected =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details).setOfferToken(offerToken).build();
                    BillingFlowParams.Builder launch = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(selected));
                    // Owning a different product turns the purchase into a replacement of the old
                    // token, prorated by time.
                    if (existing != null) {
                        launch.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams
                                .newBuilder()
                                .setOldPurchaseToken(existing.getPurchaseToken())
                                .setSubscriptionReplacementMode(
                                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode
                                                .WITH_TIME_PRORATION).build());
                    }
                    // Only a failed launch is reported here; the outcome of a launched flow
                    // arrives in onPurchasesUpdated.
                    if (client.launchBillingFlow(activity, launch.build()).getResponseCode()
                            != BillingClient.BillingResponseCode.OK) {
                        callback.done(SubscriptionEntitlement.active(), "购买暂时不可用，请重试。");
                    }
                })), () -> callback.done(SubscriptionEntitlement.active(), "暂时无法连接 Google Play"));
    }
    /**
     * Marks the catalog closed so pending posts do nothing, drops queued work and in-flight
     * tokens, and ends any client connection.
     */
    @Override public void close() { closed = true; connected.clear(); acknowledging.clear(); if (client != null) client.endConnection(); }
}
