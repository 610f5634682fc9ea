/*
 * Stand-in for the ad service's SDK (not available here): why an ad failed to load.
 */
package com.facebook.ads;

public class AdError {
}
