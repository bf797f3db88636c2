package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony ad listener (no ad service is rebuilt): a when a video ends, b when
 * it starts.
 */
public interface i {

    void a(g ad);

    void b(g ad);
}
