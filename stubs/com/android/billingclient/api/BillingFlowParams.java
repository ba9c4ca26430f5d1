// Stand-in for Google Play Billing (not served by Maven Central): only the members that StoreUtil calls.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  List<ProductDetailsParams> productDetailsParamsList;

  public static BillingFlowParams.Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final BillingFlowParams params = new BillingFlowParams();

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
      params.productDetailsParamsList = productDetailsParamsList;
      return this;
    }

    public BillingFlowParams build() {
      // build does no checks; the library's rejects params with no product details.
      return params;
    }
  }

  public static final class ProductDetailsParams {
    ProductDetails productDetails;

    public static ProductDetailsParams.Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private final ProductDetailsParams params = new ProductDetailsParams();

      public Builder setProductDetails(ProductDetails productDetails) {
        params.productDetails = productDetails;
        return this;
      }

      public ProductDetailsParams build() {
        return params;
      }
    }
  }
}
