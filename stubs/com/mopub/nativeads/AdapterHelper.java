package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for the MoPub adapter helper (no ad service is rebuilt): renders a native ad into the
 * binder's layout, with a solid image, and reports taps on it.
 */
public class AdapterHelper {

    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    public View getAdView(View convertView, ViewGroup parent, final NativeAd ad, ViewBinder binder) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(binder.layoutId, parent, false);
        // Every ad gets this one solid image here; MoPub's renderer shows the ad's own icon and
        // main image.
        Bitmap image = Bitmap.createBitmap(120, 63, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(198, 40, 40));

        ((TextView) view.findViewById(binder.titleId)).setText(ad.title);
        ((TextView) view.findViewById(binder.textId)).setText(ad.text);
        ((TextView) view.findViewById(binder.callToActionId)).setText(ad.callToAction);
        ((ImageView) view.findViewById(binder.iconImageId)).setImageBitmap(image);
        ((ImageView) view.findViewById(binder.mainImageId)).setImageBitmap(image);
        view.setOnClickListener(v -> {
            if (ad.listener != null)
                ad.listener.onClick(v);
        });
        return view;
    }
}
