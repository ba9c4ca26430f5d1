// Stand-in for Google Play Billing (not served by Maven Central): only the members that StoreUtil calls.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
