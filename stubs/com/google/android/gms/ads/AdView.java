package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads banner (no ad service is rebuilt): a load answers on the
 * main looper with one plain ad, a solid panel of the ad size with a line of text; a tap reports
 * the ad opened.
 */
public class AdView extends TextView {

    private AdListener listener = null;
    private AdSize size = AdSize.MEDIUM_RECTANGLE;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (listener != null)
                listener.onAdOpened();
        });
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    public void setAdUnitId(String unitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Every load succeeds here with fixed content and ignores the request; the Google banner
     * fetches an ad and may call onAdFailedToLoad instead.
     */
    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        if (getLayoutParams() == null)
            setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setBackgroundColor(Color.rgb(255, 236, 179));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Ad: a sample sponsor");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onAdLoaded();
        });
    }
}
