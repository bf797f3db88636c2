package com.jirbo.adcolony;

/**
 * Stand-in for an AdColony ad, as its listeners receive it (no ad service is rebuilt).
 */
public class g {
}
