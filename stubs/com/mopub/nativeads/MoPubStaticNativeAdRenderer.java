package com.mopub.nativeads;

/**
 * Stand-in for the MoPub static native renderer (no ad service is rebuilt).
 */
public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
