/*
 * Stand-in for the ad service's SDK (not available here): initialisation does nothing, and the
 * app never runs in an ads process.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
