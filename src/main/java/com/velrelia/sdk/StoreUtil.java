/*
 * Manages Google Play in-app purchases for one ad-removal product and keeps the ad-free flag in
 * SharedPreferences. preInit reads the preferences name and product id from manifest meta-data and
 * loads the flag, so it must run before init. init stores the activity and opens a BillingClient,
 * whose setup triggers a query of existing purchases. A purchase flows through goPurchase, the
 * product-details listener, launchPurchase, onPurchasesUpdated, handlePurchase and consumeAsync.
 * Each outcome goes to dealErrorResult, which sends 1 or 0 to the caller's Handler, and only a
 * consumed purchase recorded as ad-removal sets the flag.
 */
package com.velrelia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class StoreUtil {
  private static final String TAG = "jyStoreUtil";
  private static final String KEY_ADSTATE = "jy_adstate";           // 免广告状态
  /**
   * Loaded from preferences by initAd and set to true only by saveAdState; nothing in this class
   * writes false to preferences.
   */
  private static boolean mAdFree = false;                           // 当前是否免广
  /**
   * Marks whether the purchase now in flight is the ad-removal one; onPurchasesUpdated copies it
   * into the stored order state for each returned purchase.
   */
  private static boolean mGoodsFree = false;                      // 当前是否是免广内购
  private static Activity mContext = null;
  private static String mGoodsId = "";                              // 广告商品id
  private static String mAppMark = "";                              // sp标识

  //订单状态
  private static int mOrderState0 = 0x00;//消耗中
  /**
   * Values written by setOrder; mOrderState0 is never stored and is what getOrder returns when no
   * entry exists, e.g. for a purchase that reaches consumption without passing through
   * onPurchasesUpdated.
   */
  private static int mOrderState1 = 0x01;//第一次消耗确认（未发放）
  private static int mOrderState2 = 0x02;//第一次消耗确认（已发放）

  /**
   * Receives the result of the latest goPurchase; dealErrorResult clears it after a success
   * message but keeps it after a failure.
   */
  private static Handler mHandler = null;                    //票据结果观察者
  private static BillingClient mBillingClient = null;

  // 初始化广告
  public static void preInit(Application app) {
    Bundle b = getMetaData(app);
    mAppMark = b.getString("jy_appMark");
    mGoodsId = b.getString("jy_adGoodsID");
    initAd(app);
  }

  public static void init(Activity context) {
    // 初始化广告
    mContext = context;
    initAd(mContext);

    initPurchase();
  }

  public static boolean freeState() {
    return mAdFree;
  }

  // 储存广告状态
  private static void saveAdState() {
    SharedPreferences settings = mContext.getSharedPreferences(mAppMark, 0);
    settings.edit().putBoolean(KEY_ADSTATE, true).apply();
    mAdFree = true;
  }

  // 初始化广告
  private static void initAd(Context context) {
    SharedPreferences settings = context.getSharedPreferences(mAppMark, 0);
    if (settings.contains(KEY_ADSTATE)) {
      mAdFree = settings.getBoolean(KEY_ADSTATE, false);
    } else {
      mAdFree = false;
    }
  }

  //设置订单状态
  private static void setOrder(String orderId, boolean type){
    SharedPreferences settings = mContext.getSharedPreferences(mAppMark, 0);
    // Keys are the MD5 hex of the purchase token, so one preferences file holds the ad flag
    // alongside one entry per purchase awaiting consumption.
    String key = md5(orderId);
    settings.edit().putInt(key, type ? mOrderState2 : mOrderState1).apply();
  }

  //获取订单状态
  private static int getOrder(String orderId){
    SharedPreferences settings = mContext.getSharedPreferences(mAppMark, 0);
    String key = md5(orderId);
    if(!settings.contains(key)){
      return mOrderState0;
    }
    return settings.getInt(key, mOrderState1);
  }

  //使订单失效
  private static void removeOrder(String orderId){
    SharedPreferences settings = mContext.getSharedPreferences(mAppMark, 0);
    String key = md5(orderId);
    if(!settings.contains(key)){
      return;
    }
    settings.edit().remove(key).apply();
  }

  //是否有订单
  private static boolean hasOrder(String orderId){
    SharedPreferences settings = mContext.getSharedPreferences(mAppMark, 0);
    String key = md5(orderId);
    return settings.contains(key);
  }

  public static String md5(String string) {
    return md5(string.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Get the md5
   */
  private static String md5(byte[] bytes) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(bytes);
      byte b[] = md.digest();

      StringBuilder sb = new StringBuilder();
      int i;
      // Converts each signed byte to two lowercase hex digits: -1 becomes 255 and "ff", 10 becomes
      // "a" and is padded to "0a", giving a 32-character string.
      for (byte value : b) {
        i = value;
        if (i < 0)
          i += 256;
        String d = Integer.toHexString(i);
        while (d.length() < 2) {
          d = "0" + d;
        }
        sb.append(d);
      }

      return sb.toString().toLowerCase();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return "";
  }

  private static Bundle getMetaData(Context context) {
    Bundle out = null;
    try {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      out = ai.metaData;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returns null when the package info cannot be read or the manifest has no meta-data.
    return out;
  }

  // init purchase
  private static void initPurchase() {
    if(mBillingClient == null){
      // Built only once; the connection result arrives asynchronously in mStateListener, which
      // queries owned purchases when setup succeeds.
      mBillingClient = BillingClient.newBuilder(mContext).setListener(mPurchaseUpdateListener).enablePendingPurchases().build();
      mBillingClient.startConnection(mStateListener);
    }
  }

  public static void onResume() {
    // Re-checks owned purchases so any left unconsumed, e.g. after the app closed mid-purchase,
    // get consumed; does nothing until the client is connected.
    queryPurchase();
  }

  public static void showPurchase(Handler handler) {
    goPurchase(mGoodsId, true, handler);
  }

  //进行购买
  public static void goPurchase(String skuId, boolean isAd, Handler handler) {
    mHandler = handler;
    // A disconnected client reports -1, which restarts the connection and sends 0 to the handler;
    // the request itself is not retried.
    if (!mBillingClient.isReady()) {
      dealErrorResult(-1);
      showToast("Play Store service is not connected. please try again later");
      return;
    }

    // Set before the asynchronous detail query so the purchase update that follows records it.
    mGoodsFree = isAd;

    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(skuId).setProductType(BillingClient.ProductType.INAPP).build();
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    products.add(product);
    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, mProductDetailsListener);
  }

  //连接状态
  private static BillingClientStateListener mStateListener = new BillingClientStateListener() {
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
      int code = billingResult.getResponseCode();
      if(code == BillingClient.BillingResponseCode.OK){
        Log.i(TAG, "jyStoreUtil onBillingSetupFinished OK");
        // Consumes purchases left over from earlier sessions as soon as the connection is up.
        queryPurchase();
      }
      else {
        Log.i(TAG, "jyStoreUtil onBillingSetupFinished fail: " + code);
      }
    }

    //服务连接丢失
    @Override
    public void onBillingServiceDisconnected() {
      Log.i(TAG, "jyStoreUtil onBillingServiceDisconnected");
    }
  };

  //购买后调用
  private static PurchasesUpdatedListener mPurchaseUpdateListener = new PurchasesUpdatedListener() {
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
      int code = billingResult.getResponseCode();
      Log.i(TAG, "jyStoreUtil onPurchasesUpdated: " + code );
      // A non-OK code such as a user cancel, or a null list, goes straight to dealErrorResult;
      // each returned purchase is first recorded with the current ad flag, then consumed.
      if(code == BillingClient.BillingResponseCode.OK && list != null){
        for(Purchase purchase : list){
          setOrder(purchase.getPurchaseToken(), mGoodsFree);
          handlePurchase(purchase);
        }
      }
      else{
        dealErrorResult(code);
      }
    }
  };

  //获取商品详情，交易信息，获取到后进行购买
  private static ProductDetailsResponseListener mProductDetailsListener = new ProductDetailsResponseListener() {
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
      int code = billingResult.getResponseCode();
      Log.d(TAG, " onSkuDetailsResponse: " + code);
      if(code == BillingClient.BillingResponseCode.OK && list != null){
        // An OK response with no products means the id given to goPurchase is unknown to the
        // store, reported as ITEM_UNAVAILABLE.
        if(list.size() == 0){
          showToast("no product");
          dealErrorResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
          return;
        }
        for (ProductDetails skuDetails : list) {
          launchPurchase(skuDetails);
        }
      }
      else{
        dealErrorResult(code);
      }
    }
  };


  //进行购买
  private static void launchPurchase(ProductDetails skuDetails) {
    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build();
    List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
    productList.add(productDetailsParams);
    BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
    BillingResult responseCode = mBillingClient.launchBillingFlow(mContext, params);
    if(responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) return;
    showToast("purchase launch fail: " + responseCode.getResponseCode());
    // 11 has no case in dealErrorResult, so it only logs and sends 0 to the handler.
    dealErrorResult(11);
  }

  //商品处理
  private static void handlePurchase(Purchase purchase){
    // Only completed purchases are consumed; pending ones are skipped and come back on a later
    // queryPurchase.
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      return;
    }
    String token = purchase.getPurchaseToken();
    ConsumeParams params1 = ConsumeParams.newBuilder().setPurchaseToken(token).build();
    mBillingClient.consumeAsync(params1, mConsumelistener);
  }

  //消耗内购
  private static ConsumeResponseListener mConsumelistener = new ConsumeResponseListener() {
    // The second argument is the consumed purchase token, matching the key setOrder wrote; only an
    // entry marked mOrderState2 grants ad-free, and the entry is removed either way on success.
    @Override
    public void onConsumeResponse(BillingResult billingResult, String orderId) {
      int code = billingResult.getResponseCode();
      if(code == BillingClient.BillingResponseCode.OK){
        // 根据票据标记兑现内购
        if(getOrder(orderId) == mOrderState2){
          saveAdState();
        }
        // Success is reported even when the purchase was not the ad-removal one.
        dealErrorResult(BillingClient.BillingResponseCode.OK);

        removeOrder(orderId);
      }
      else{
        // 12 is the local consume-failure code with its own toast below; the stored order entry is
        // kept.
        dealErrorResult(12);
      }
    }
  };

  //查询交易结果
  private static void queryPurchase(){
    if(mBillingClient == null || !mBillingClient.isReady()) return;

    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
    mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {

        int code = result.getResponseCode();
        Log.i(TAG, "jyStoreUtil onQueryPurchasesResponse: " + code);
        if(code == BillingClient.BillingResponseCode.OK && list != null){
          for(Purchase purchase : list){
            handlePurchase(purchase);
          }
        }
      }
    });
  }

  //处理交易请求之后的错误反馈
  private static void dealErrorResult(int code){
    Log.i(TAG, "jyStoreUtil "  +  "dealErrorResult:" + code);
    int handlerArg = 0;
    switch (code){
      case BillingClient.BillingResponseCode.OK:{
        // Only OK produces 1 for the handler; every other code, including ones with no case such
        // as a user cancel, sends 0.
        handlerArg = 1;
        break;
      }

      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:{
        showToast("feature is not supported by Play Store on the current device.");
        break;
      }

      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
        // 尝试重新连接
        mBillingClient.startConnection(mStateListener);
        break;
      }
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:{
        showToast("product is not available for purchase.");
        break;
      }

      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:{
        showToast("Billing API version is not supported.");
        break;
      }

      case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: {
        showToast("billing request timed out.");
        break;
      }

      case 12: {
        showToast("billing consume timed out.");
        break;
      }

      // Local code from goPurchase when the client is not ready; reconnects without retrying the
      // pending purchase.
      case -1:{
        // 启动
        mBillingClient.startConnection(mStateListener);
        break;
      }
    }
    if(mHandler != null){
      mHandler.sendEmptyMessage(handlerArg);
      // A success ends the handler's registration, but after a failure it stays set, so a later
      // consume success can still reach the caller.
      if(handlerArg != 0) mHandler = null;
    }
  }

  private static void showToast(String string) {
    // Posted to the activity's UI thread so it can be called from any callback; requires init to
    // have set mContext.
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(mContext, string, Toast.LENGTH_LONG).show();
      }
    });
  }
}
