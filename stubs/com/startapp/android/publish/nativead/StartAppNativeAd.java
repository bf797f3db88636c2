package com.startapp.android.publish.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

/**
 * Stand-in for the StartApp native ad loader (no ad service is rebuilt): a load answers on the
 * main looper with as many plain ads as asked for.
 */
public class StartAppNativeAd extends Ad {

    private final ArrayList<NativeAdDetails> ads = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    public boolean loadAd(final NativeAdPreferences preferences, final AdEventListener listener) {
        // Always succeeds with plain ads; the real SDK loads over the network and can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (int n = 0; n < preferences.adsNumber; n++)
                ads.add(new NativeAdDetails());
            listener.onReceiveAd(this);
        });
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return ads;
    }
}
