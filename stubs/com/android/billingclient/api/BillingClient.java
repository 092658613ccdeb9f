// Stand-in for the Google Play billing service: it answers unpaid. It offers no products and owns no
// purchases unless a test's own call fills `products` or `purchases`; a billing flow then returns those
// purchases, and with none it ends as cancelled. Answers come through the main looper, as a service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call copies the static lists when it is made and posts its answer to the main looper, so
 * the answer doesn't see later changes to the lists.
 */
public class BillingClient {
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static class SkuType {
        public static final String SUBS = "subs";
    }

    /** Filled only by a test's own call. */
    public static final List<SkuDetails> products = new ArrayList<>();
    public static final List<Purchase> purchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always succeeds here, and onBillingServiceDisconnected is never called.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();

        for (String sku : params.getSkusList()) {
            for (SkuDetails product : products) {
                if (product.getSku().equals(sku)) {
                    found.add(product);
                }
            }
        }

        handler.post(new Runnable() {
            public void run() {
                if (found.isEmpty()) {
                    responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), null);
                } else {
                    responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
                }
            }
        });
    }

    /**
     * skuType is ignored, so every purchase in the list is returned.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = new ArrayList<>(purchases);

        handler.post(new Runnable() {
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
            }
        });
    }

    /**
     * params are ignored, so the flow returns every listed purchase and not just the product sold.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>(purchases);

        handler.post(new Runnable() {
            public void run() {
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
                }
            }
        });

        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }

        handler.post(new Runnable() {
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }
}
