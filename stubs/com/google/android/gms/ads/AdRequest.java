package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (no ad service is rebuilt).
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
