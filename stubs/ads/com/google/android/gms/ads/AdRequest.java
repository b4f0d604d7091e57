// Stand-in for the ad SDK's AdRequest (the real SDK is not used here): it only keeps its keywords.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    final List<String> keywords;

    AdRequest(List<String> keywords) {
        this.keywords = keywords;
    }

    public static class Builder {
        private final List<String> keywords = new ArrayList<>();

        /** Adds a keyword. */
        public Builder a(String keyword) {
            keywords.add(keyword);
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest(keywords);
        }
    }
}
