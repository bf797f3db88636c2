package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the Audience Network media view (no ad service is rebuilt): shows the ad's image.
 */
public class MediaView extends ImageView {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(j nativeAd) {
        j.a(nativeAd.image, this);
    }

    /**
     * Autoplay is ignored here; Audience Network's MediaView uses it to start video ads on its
     * own.
     */
    public void setAutoplay(boolean autoplay) {
    }
}
