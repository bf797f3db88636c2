package com.mopub.mobileads;

/**
 * Stand-in for the MoPub error codes (no ad service is rebuilt).
 */
public enum MoPubErrorCode {
    /**
     * Only NO_FILL exists here; MoPub's enum has many codes.
     */
    NO_FILL
}
