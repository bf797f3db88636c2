package com.mopub.nativeads;

import java.util.EnumSet;

/**
 * Stand-in for the MoPub native request parameters (no ad service is rebuilt).
 */
public class RequestParameters {

    public enum NativeAdAsset {
        TITLE, TEXT, ICON_IMAGE, MAIN_IMAGE, STAR_RATING, CALL_TO_ACTION_TEXT
    }

    public static class Builder {

        /**
         * The assets are dropped here; MoPub's builder keeps them for the request.
         */
        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
