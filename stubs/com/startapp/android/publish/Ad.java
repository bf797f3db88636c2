package com.startapp.android.publish;

/**
 * Stand-in for a StartApp ad (no ad service is rebuilt).
 */
public class Ad {
}
