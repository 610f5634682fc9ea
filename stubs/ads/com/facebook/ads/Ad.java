/*
 * Stand-in for the ad service's SDK (not available here): an ad.
 */
package com.facebook.ads;

public interface Ad {
}
