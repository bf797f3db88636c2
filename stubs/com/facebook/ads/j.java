package com.facebook.ads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the Audience Network native ad (no ad service is rebuilt): one plain ad with text
 * fields and a solid image; a tap on its registered view reports a click.
 */
public class j implements a_2 {

    /** An image of the ad. */
    public static class a {

        final Bitmap bitmap;

        a(int color) {
            bitmap = Bitmap.createBitmap(120, 63, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
        }

        /** Width. */
        public int b() {
            return bitmap.getWidth();
        }

        /** Height. */
        public int c() {
            return bitmap.getHeight();
        }
    }

    /** What to cache. */
    public enum b {
        d
    }

    /** A star rating. */
    public static class c {

        /** Value. */
        public double a() {
            return 4.5;
        }
    }

    private d listener = null;
    final a image = new a(Color.rgb(66, 103, 178));

    /** Shows an image in a view. */
    public static void a(a image, ImageView view) {
        view.setImageBitmap(image.bitmap);
    }

    /** Sets the listener. */
    public void a(d listener) {
        this.listener = listener;
    }

    /** Registers the view that reports clicks. */
    public void a(View view) {
        view.setOnClickListener(v -> {
            if (listener != null)
                listener.onAdClicked(this);
        });
    }

    /** Icon. */
    public a d() {
        return image;
    }

    /** Ad choices icon. */
    public a e() {
        return image;
    }

    /** Title. */
    public String f() {
        return "Sample sponsor";
    }

    /** Body. */
    public String g() {
        return "A plain sample ad.";
    }

    /** Call to action. */
    public String h() {
        return "Open";
    }

    /** Social context. */
    public String i() {
        return "Sample sponsor";
    }

    /** Star rating. */
    public c j() {
        return new c();
    }
}
