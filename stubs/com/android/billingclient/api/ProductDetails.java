// Stand-in for Google Play Billing (not served by Maven Central): only the members that StoreUtil calls.
package com.android.billingclient.api;

public final class ProductDetails {
  /**
   * Only an id, no getters.
   */
  final String productId;

  ProductDetails(String productId) {
    this.productId = productId;
  }
}
