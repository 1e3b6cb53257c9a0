// Stand-in for Google's UMP ConsentDebugSettings (the consent service can't be had here): the
// geography a test device is placed in.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    final int geography;

    private ConsentDebugSettings(int geography) {
        this.geography = geography;
    }

    public static class Builder {
        private int geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            this.geography = geography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(geography);
        }
    }
}
