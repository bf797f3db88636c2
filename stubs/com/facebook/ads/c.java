package com.facebook.ads;

/**
 * Stand-in for the Audience Network ad error (no ad service is rebuilt).
 */
public class c {
}
