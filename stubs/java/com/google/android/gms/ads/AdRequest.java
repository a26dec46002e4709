/* Stand-in for Google Mobile Ads' AdRequest, Google's ad service, not rebuilt. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdRequest {

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    /* No device here is one of the maker's test devices */
    public boolean isTestDevice(Context context) {
        return false;
    }
}
