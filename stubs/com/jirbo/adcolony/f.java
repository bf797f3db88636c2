package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony SDK entry point, under the obfuscated names the app calls (no ad
 * service is rebuilt): once configured, a registered availability listener hears on the main
 * looper that the first zone has a video.
 */
public class f {

    static String zoneId = null;

    /** Configures the SDK. */
    public static void a(Activity host, String clientOptions, String appId, String[] zoneIds) {
        zoneId = zoneIds.length > 0 ? zoneIds[0] : null;
    }

    /** Registers an availability listener. */
    public static void a(final h listener) {
        if (zoneId != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.a(true, zoneId));
    }

    /** Resumes with the activity. */
    public static void a(Activity host) {
    }

    /** Pauses. */
    public static void c() {
    }
}
