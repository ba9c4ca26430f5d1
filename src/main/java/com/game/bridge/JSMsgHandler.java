/*
 * Turns JSON command strings posted as Message objects into ad calls and activity actions. A
 * message with what 1 carries a string in obj holding a "cmd" name and, for most commands, a
 * "data" value. handleMessage parses that string, switches on the name and forwards to the static
 * Ads methods. For orientation and exit it posts the work onto the activity's UI thread.
 * Unrecognised commands and other what codes are ignored.
 */
package com.game.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.crazy.craft.Ads;
import com.crazy.craft.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMsgHandler extends Handler
{
    /**
     * Must be a MainActivity for the orientation and exitGame commands, which cast it; the ad
     * commands never touch it.
     */
    private Context mContext = null;
    public  JSMsgHandler(Context context){
        this.mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
            case 1:{
                try {
                    // A malformed string, or a missing "cmd" or "data" key below, raises
                    // JSONException, which is printed and the message dropped.
                    JSONObject json = new JSONObject((String)msg.obj);
                    String cmd = json.getString("cmd");
                    switch (cmd){
                        case "rewardVideoAd":{
                            JSONObject data = json.getJSONObject("data");
                            Ads.showRewardVideo(data.getString("id"));
                            break;
                        }

                        case "interstitialAd":
                        {
                            JSONObject data = json.getJSONObject("data");
                            Ads.showInterstitial(data.getString("id"));
                            break;
                        }

                        case "bannerAd": {
                            Ads.showBanner();
                            break;
                        }

                        case "nativeAd": {
                            Ads.showNativeAd();
                            break;
                        }

                        case "fullScreenVideoAd": {
                            Ads.showFullScreenAd();
                            break;
                        }

                        case "hideBanner":{
                            Ads.hideBanner();
                            break;
                        }

                        // The whole data object is handed over unparsed; its fields are read by
                        // setBannerLayout.
                        case "bannerAdLayout":
                        {
                            JSONObject data = json.getJSONObject("data");
                            Ads.setBannerLayout(data);
                            break;
                        }

                        case "orientation":
                        {
                            // Here data is a bare integer rather than an object, e.g.
                            // {"cmd":"orientation","data":1} passes 1 to changeOrientation.
                            int landscape = json.getInt("data");
                            MainActivity activity = (MainActivity)this.mContext;
                            activity.runOnUiThread(()->activity.changeOrientation(landscape));
                            break;
                        }

                        case "exitGame":{
                            ((MainActivity) this.mContext).runOnUiThread(()->Ads.exitGame());
                            break;
                        }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            }

        }
    }

}
