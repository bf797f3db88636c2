package com.romainpiel.shimmer;

import android.view.View;

/**
 * Stand-in for the Shimmer library's view helper; only its set-up callback is called.
 */
public class d {

    public interface a {

        void a(View target);
    }
}
