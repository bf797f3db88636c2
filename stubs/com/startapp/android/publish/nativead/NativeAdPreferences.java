package com.startapp.android.publish.nativead;

/**
 * Stand-in for the StartApp native ad preferences (no ad service is rebuilt).
 */
public class NativeAdPreferences {

    public enum NativeAdBitmapSize {
        SIZE340X340
    }

    int adsNumber = 1;

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    /**
     * Ignored here, unlike the real SDK; so is setImageSize.
     */
    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize size) {
        return this;
    }
}
