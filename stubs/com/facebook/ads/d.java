package com.facebook.ads;

/**
 * Stand-in for the Audience Network ad listener (no ad service is rebuilt).
 */
public interface d {

    void onAdLoaded(a_2 ad);

    void onAdClicked(a_2 ad);

    void onError(a_2 ad, c error);
}
