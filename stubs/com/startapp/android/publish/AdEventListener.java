package com.startapp.android.publish;

/**
 * Stand-in for the StartApp ad listener (no ad service is rebuilt).
 */
public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
