// Stand-in for Google Play Billing (not served here): the purchase outcome callback.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, String productId);
}
