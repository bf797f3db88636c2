package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony availability listener (no ad service is rebuilt).
 */
public interface h {

    void a(boolean available, String zoneId);
}
