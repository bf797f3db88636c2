package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Audience Network interstitial (no ad service is rebuilt): a() loads and
 * answers on the main looper; d() shows it, reporting displayed, then dismissed, and uses it up.
 */
public class h implements a_2 {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private i listener = null;
    private boolean loaded = false;

    public h(Context context, String placementId) {
    }

    /** Sets the ad listener. */
    public void a(i listener) {
        this.listener = listener;
    }

    /** Sets the impression listener. */
    public void a(g listener) {
    }

    /** Loads. */
    public void a() {
        handler.post(() -> {
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    /** Destroys. */
    public void b() {
        loaded = false;
        listener = null;
    }

    /** Whether it is loaded. */
    public boolean c() {
        return loaded;
    }

    /** Shows. */
    public void d() {
        loaded = false;
        handler.post(() -> {
            listener.a(this);
            listener.b(this);
        });
    }
}
