// Stand-in for Meta Audience Network's start (the SDK can't be had here): initialized at once.
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Both initialize paths mark the SDK initialized at once with no callback, and the placement ids
 * are kept but never read.
 */
public class AudienceNetworkAds {
    private static boolean initialized;

    public static class InitSettingsBuilder {
        private final List<String> placementIds = new ArrayList<>();

        public InitSettingsBuilder withPlacementIds(List<String> placementIds) {
            this.placementIds.addAll(placementIds);
            return this;
        }

        public void initialize() {
            initialized = true;
        }
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
