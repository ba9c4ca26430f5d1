// Stand-in for Google Play Billing (not served by Maven Central): only the members that StoreUtil calls.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
  String productType;

  public static QueryPurchasesParams.Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final QueryPurchasesParams params = new QueryPurchasesParams();

    public Builder setProductType(String productType) {
      params.productType = productType;
      return this;
    }

    public QueryPurchasesParams build() {
      // Unlike the library, a missing type is not rejected.
      return params;
    }
  }
}
