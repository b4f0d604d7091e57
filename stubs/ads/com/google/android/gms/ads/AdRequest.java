// Stand-in for the ad SDK's AdRequest (the real SDK is not used here): no ad ever loads, so a
// request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /** Adds a keyword: no ad is chosen by it. */
        public Builder a(String keyword) {
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
