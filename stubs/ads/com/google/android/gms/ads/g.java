// Stand-in for the ad SDK's interstitial ad (the real SDK is not used here): it never loads, so
// a() is false and b() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    public g(Context context) {
    }

    /** Sets the ad unit id: no ad is fetched for it. */
    public void a(String adUnitId) {
    }

    /** Sets the listener: no ad event ever reaches it. */
    public void a(AdListener adListener) {
    }

    /** Loads an ad: none ever loads. */
    public void a(AdRequest request) {
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void b() {
    }
}
