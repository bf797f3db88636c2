package com.facebook.ads;

/**
 * Stand-in for the Audience Network ad type (no ad service is rebuilt).
 */
public interface a_2 {
}
