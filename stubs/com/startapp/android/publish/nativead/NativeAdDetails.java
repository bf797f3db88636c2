package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for one StartApp native ad (no ad service is rebuilt): plain text fields and a solid
 * image.
 */
public class NativeAdDetails {

    private final Bitmap image = Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888);

    NativeAdDetails() {
        image.eraseColor(Color.rgb(255, 143, 0));
    }

    public String getTitle() {
        return "Sample sponsor";
    }

    public Bitmap getImageBitmap() {
        return image;
    }

    public String getImageUrl() {
        return "http://ads.tunnel-app.example/sample.png";
    }

    public String getDescription() {
        return "A plain sample ad.";
    }

    public double getRating() {
        return 4.0;
    }

    /**
     * Reports nothing here; the real SDK reports impressions and clicks to its ad service.
     */
    public void sendImpression(Context context) {
    }

    public void sendClick(Context context) {
    }
}
