/*
 * Calls StoreUtil.preInit with the application once at process start, before any activity runs
 * StoreUtil.init.
 */
package com.crazy.craft;

import android.app.Application;

import com.velrelia.sdk.StoreUtil;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StoreUtil.preInit(this);
    }
}
