// Stand-in for the mobile ads SDK's ad request: it asks no server.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        /**
         * Device dropped; SDK records it.
         */
        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
