package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for an AdColony video ad (no ad service is rebuilt): b() tells whether a configured
 * zone has a video; f() plays it, reporting start, then end, on the main looper.
 */
public class s {

    private i listener = null;

    /** Sets the listener. */
    public s a(i listener) {
        this.listener = listener;
        return this;
    }

    /** Whether a video is ready. */
    public boolean b() {
        return f.zoneId != null;
    }

    /** Shows the video. */
    public void f() {
        final g ad = new g();
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.b(ad);
            listener.a(ad);
        });
    }
}
