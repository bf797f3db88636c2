package com.mopub.nativeads;

import android.view.View;

/**
 * Stand-in for a MoPub native ad (no ad service is rebuilt): one plain ad whose rendered view
 * reports taps to the event listener.
 */
public class NativeAd {

    public interface MoPubNativeEventListener {

        void onImpression(View view);

        void onClick(View view);
    }

    final String title = "Sample sponsor";
    final String text = "A plain sample ad.";
    final String callToAction = "Open";
    MoPubNativeEventListener listener = null;

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }
}
