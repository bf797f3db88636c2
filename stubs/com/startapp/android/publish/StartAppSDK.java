package com.startapp.android.publish;

import android.app.Activity;

/**
 * Stand-in for the StartApp SDK entry point (no ad service is rebuilt).
 */
public class StartAppSDK {

    /**
     * Does nothing here, unlike the real SDK, which initializes ad serving for appId.
     */
    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}
