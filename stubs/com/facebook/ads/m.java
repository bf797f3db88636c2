package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Audience Network native ads manager (no ad service is rebuilt): a load answers
 * on the main looper, then each a() hands out one plain native ad.
 */
public class m {

    /** Manager listener. */
    public interface a {

        void a();

        void a(c error);
    }

    private a listener = null;

    public m(Context context, String placementId, int count) {
    }

    /** Sets the listener. */
    public void a(a listener) {
        this.listener = listener;
    }

    /** Loads the ads. */
    public void a(j.b cache) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a());
    }

    /** The next ad. */
    public j a() {
        return new j();
    }
}
