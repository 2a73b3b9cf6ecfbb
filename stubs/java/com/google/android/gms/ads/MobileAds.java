// Stand-in for the ad SDK (com.google.android.gms.ads): no ad service here, nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
