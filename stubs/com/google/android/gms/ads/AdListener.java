package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener (no ad service is rebuilt): every callback does
 * nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
