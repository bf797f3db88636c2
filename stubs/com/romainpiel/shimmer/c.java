package com.romainpiel.shimmer;

/**
 * Stand-in for the Shimmer library's view contract, under the name the first commit's b calls:
 * a view that can paint a shimmer, says whether it is set up (a()) and calls back once it is.
 */
public interface c {

    void setShimmering(boolean shimmering);

    boolean a();

    void setAnimationSetupCallback(d.a callback);
}
