// Stand-in for Google Play Billing (not served by Maven Central): only the members that StoreUtil calls.
// It answers unpaid: it connects, owns nothing, knows each product asked for, and a purchase flow
// ends with USER_CANCELED. Callbacks come back on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
  public static final class BillingResponseCode {
    public static final int SERVICE_TIMEOUT = -3;
    public static final int FEATURE_NOT_SUPPORTED = -2;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";
  }

  // what the device's account owns and has not consumed; nothing, unless a test pays
  static final List<Purchase> owned = new ArrayList<>();

  private final PurchasesUpdatedListener listener;
  private boolean ready = false;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    // Context ignored; build never fails, unlike the library, which needs a listener.
    return new Builder();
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

  private static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener stateListener) {
    // Ready at once with OK; the library binds to Play asynchronously and can fail.
    ready = true;
    post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
    List<ProductDetails> details = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.productList) {
      // Any id gets details; the library returns only products set up in Play.
      details.add(new ProductDetails(product.productId));
    }
    post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    // No purchase screen: always USER_CANCELED, unlike the library.
    post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
    return new BillingResult(BillingResponseCode.OK);
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
    owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
    post(() -> consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
    List<Purchase> list = new ArrayList<>(owned);
    post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
  }
}
