package com.mopub.nativeads;

/**
 * Stand-in for the MoPub native error codes (no ad service is rebuilt).
 */
public enum NativeErrorCode {
    /**
     * Only one code exists here; MoPub's enum has many.
     */
    NETWORK_NO_FILL
}
