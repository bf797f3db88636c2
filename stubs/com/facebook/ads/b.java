package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the Audience Network ad choices view (no ad service is rebuilt).
 */
public class b extends TextView {

    public b(Context context, j nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
    }
}
