// Stand-in for the Play billing client library (not served here, and Play is no host here): the called members only.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once and answers unpaid: no product, no purchase, a purchase flow that ends cancelled.
 * Only a test's own call of {@link #setProducts}, {@link #setOwnedPurchases} or {@link #setFlowResult} changes that.
 */
public class BillingClient {
    /**
     * Static, so products, owned purchases and the flow result outlive each client and each test
     * until a test sets them again.
     */
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int flowResponse = 1; // USER_CANCELED
    private static List<Purchase> flowPurchases = null;

    public static void setProducts(List<SkuDetails> list) {
        products.clear();
        products.addAll(list);
    }

    public static void setOwnedPurchases(List<Purchase> list) {
        owned.clear();
        owned.addAll(list);
    }

    /** What the next purchase flow ends with; purchases of a successful flow become owned. */
    public static void setFlowResult(int responseCode, List<Purchase> purchases) {
        flowResponse = responseCode;
        flowPurchases = purchases;
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Called back at once on the caller's thread; the library calls onBillingSetupFinished
        // later, on the main thread.
        stateListener.onBillingSetupFinished(new BillingResult(0));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every feature counts as supported here.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(0);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = flowResponse;
        List<Purchase> purchases = flowPurchases;
        if (code == 0 && purchases != null) owned.addAll(purchases);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(new BillingResult(code), purchases));
        return new BillingResult(0);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.getPurchaseToken());
        if (purchase != null) purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? 0 : 8));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        // The type is ignored: every owned purchase comes back, where the library returns only
        // purchases of the type asked for.
        responseListener.onQueryPurchasesResponse(new BillingResult(0), new ArrayList<>(owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails sku : products) {
            if (params.getSkusList().contains(sku.getSku()) && params.getSkuType().equals(sku.getType())) found.add(sku);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(0), found);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.getPurchaseToken());
        owned.remove(purchase);
        responseListener.onConsumeResponse(new BillingResult(purchase != null ? 0 : 8), params.getPurchaseToken());
    }

    private static Purchase find(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        }
        return null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
