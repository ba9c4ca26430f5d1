/*
 * Shows the game as a bundled HTML page in a JavaScript-enabled WebView and exposes this activity
 * to the page as JSBridge; each string the page posts becomes message 1 on JSMsgHandler, which is
 * built with this activity. StoreUtil is initialised before the handler and resumed with the
 * activity, and Ads gets its banner once the WebView is in place.
 */
package com.crazy.craft;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.game.bridge.JSMsgHandler;
import com.velrelia.sdk.StoreUtil;

public class MainActivity extends Activity {
    private JSMsgHandler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreUtil.init(this);
        mHandler = new JSMsgHandler(this);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "JSBridge");
        setContentView(webView);
        // Must follow setContentView: the banner is added over the WebView as the content frame's
        // second child.
        Ads.init(this);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        StoreUtil.onResume();
    }

    // 游戏页面的消息: {"cmd": ..., "data": ...}
    @JavascriptInterface
    public void postMessage(String json) {
        // JavascriptInterface calls arrive on a WebView thread, so the raw JSON is handed to the
        // handler rather than acted on here.
        mHandler.obtainMessage(1, json).sendToTarget();
    }

    public void changeOrientation(int landscape) {
        // 1 gives landscape; any other value, 0 included, gives portrait.
        setRequestedOrientation(landscape == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
