package com.facebook.ads;

/**
 * Stand-in for the Audience Network interstitial listener (no ad service is rebuilt): a when the
 * interstitial is displayed, b when it is dismissed.
 */
public interface i extends d {

    void a(a_2 ad);

    void b(a_2 ad);
}
