// No ad network is served here: where a network would fill an ad, each ad is a plain placeholder
// that shows (a solid coloured view or dialog with a word naming the ad, and a Close button where
// it covers the game).
package com.crazy.craft;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrelia.sdk.StoreUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one activity and one banner view in static fields, so init must run before any other
 * method here; until then mActivity and mBanner are null.
 */
public class Ads {
    private static Activity mActivity = null;
    private static TextView mBanner = null;

    public static void init(Activity activity) {
        mActivity = activity;
        mBanner = new TextView(activity);
        mBanner.setText("Banner ad");
        mBanner.setTextColor(Color.WHITE);
        mBanner.setBackgroundColor(Color.rgb(21, 101, 192));
        mBanner.setGravity(Gravity.CENTER);
        mBanner.setPadding(40, 20, 40, 20);
        mBanner.setVisibility(View.GONE);
        // The banner is laid over the activity's content as a wrap-content view pinned to bottom
        // centre, and starts GONE so nothing shows until showBanner.
        activity.addContentView(mBanner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    // 激励视频由玩家选择，免广告时也展示
    public static void showRewardVideo(String id) {
        showPlaceholder("Reward video ad", Color.rgb(106, 27, 154), true);
    }

    public static void showInterstitial(String id) {
        // When StoreUtil.freeState() is true the call returns before any dialog is built; the same
        // gate guards the full-screen, native and banner calls.
        if (StoreUtil.freeState()) return;
        showPlaceholder("Interstitial ad", Color.rgb(198, 40, 40), true);
    }

    public static void showFullScreenAd() {
        if (StoreUtil.freeState()) return;
        showPlaceholder("Full-screen video ad", Color.rgb(230, 81, 0), true);
    }

    public static void showNativeAd() {
        if (StoreUtil.freeState()) return;
        showPlaceholder("Native ad", Color.rgb(0, 105, 92), false);
    }

    public static void showBanner() {
        if (StoreUtil.freeState()) return;
        // Only visibility changes, so a placement set earlier by setBannerLayout is kept.
        mBanner.setVisibility(View.VISIBLE);
    }

    public static void hideBanner() {
        // Not gated, so the banner can still be hidden after the ad-free state is set.
        mBanner.setVisibility(View.GONE);
    }

    // 按游戏给的像素位置摆放横幅
    public static void setBannerLayout(JSONObject data) throws JSONException {
        // All four values are read before the view is touched, so a missing key throws
        // JSONException and leaves the old placement; e.g. left 10, top 20, width 300, height 50
        // gives a 300 by 50 banner 10 px from the left edge and 20 px from the top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(data.getInt("width"), data.getInt("height"),
                Gravity.LEFT | Gravity.TOP);
        params.leftMargin = data.getInt("left");
        params.topMargin = data.getInt("top");
        mBanner.setLayoutParams(params);
    }

    public static void exitGame() {
        mActivity.finish();
    }

    private static void showPlaceholder(String word, int color, boolean fullScreen) {
        // Full-screen ads take a no-title full-screen theme, while the native ad keeps the default
        // dialog window.
        Dialog dialog = fullScreen ? new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) : new Dialog(mActivity);
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(color);
        layout.setPadding(60, 60, 60, 60);
        TextView text = new TextView(mActivity);
        text.setText(word);
        text.setTextColor(Color.WHITE);
        text.setTextSize(24);
        layout.addView(text);
        Button close = new Button(mActivity);
        close.setText("Close");
        // Dismissing is all Close does; each call builds a fresh dialog, so repeated calls stack
        // placeholders.
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.show();
    }
}
