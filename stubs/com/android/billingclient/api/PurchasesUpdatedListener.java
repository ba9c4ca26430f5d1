// Stand-in for Google Play Billing (not served by Maven Central): only the members that StoreUtil calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
