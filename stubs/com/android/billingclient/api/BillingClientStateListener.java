// Stand-in for Google Play Billing (not served by Maven Central): only the members that StoreUtil calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult billingResult);

  void onBillingServiceDisconnected();
}
