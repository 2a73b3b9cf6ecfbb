// Stand-in for the ad SDK (com.google.android.gms.ads): the callback the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
