/*
 * Lets tests act as the buyer: it sits in the billing package so it can add to BillingClient's
 * package-private owned list and build Purchase objects, and pay hands a paid purchase straight to
 * the listener StoreUtil keeps.
 */
package com.android.billingclient.api;

import com.velrelia.sdk.StoreUtil;

import java.lang.reflect.Field;
import java.util.Collections;

// Test code only: plays the buyer's part against the billing stand-in, which itself answers unpaid.
public final class Payments {
    // the account owns a paid purchase that is not consumed yet
    public static Purchase own(String token) {
        Purchase purchase = new Purchase(token, Purchase.PurchaseState.PURCHASED);
        BillingClient.owned.add(purchase);
        return purchase;
    }

    public static boolean owns(String token) {
        return BillingClient.owned.stream().anyMatch(purchase -> purchase.getPurchaseToken().equals(token));
    }

    // the buyer pays: Play owns the purchase and tells the listener that StoreUtil registered
    public static void pay(String token) throws Exception {
        // The listener is a private static field, so it is read by reflection with a null
        // receiver; pay needs StoreUtil to have stored one there, or the call throws
        // NullPointerException.
        Field field = StoreUtil.class.getDeclaredField("mPurchaseUpdateListener");
        field.setAccessible(true);
        ((PurchasesUpdatedListener) field.get(null)).onPurchasesUpdated(
                new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(own(token)));
    }
}
