package com.facebook.ads;

/**
 * Stand-in for the Audience Network impression listener (no ad service is rebuilt).
 */
public interface g {

    void onLoggingImpression(a_2 ad);
}
