/*
 * Keeps static, process-wide banner bookkeeping: the current request and waterfall ids, a shared
 * remote config, and up to ten recent response ids in insertion order. Every caller shares the
 * same state, and the instance method reset clears all of it except config.
 */
package com.almedex.admobmediation;

import androidx.annotation.Nullable;

import java.util.concurrent.LinkedBlockingDeque;

public class FAdsBannerState {
    /**
     * Bounded to 10 entries; once the deque is full, addLast throws IllegalStateException rather
     * than evicting the oldest id.
     */
    private static final LinkedBlockingDeque<String> responseIds = new LinkedBlockingDeque<>(10);
    private static String currentRequestId = "";
    private static String currentWaterfallId = "";
    private static FAdsRemoteConfig config = null;

    @Nullable
    public static FAdsRemoteConfig getConfig() {
        return config;
    }

    public static void setConfig(FAdsRemoteConfig config) {
        FAdsBannerState.config = config;
    }

    public void reset() {
        responseIds.clear();
        currentRequestId = "";
        currentWaterfallId = "";
    }

    public static void removeResponseId(String id) {
        responseIds.remove(id);
    }

    public static String getRequestId() {
        return currentRequestId;
    }

    public static void clearRequestId() {
        currentRequestId = "";
    }

    public static void setRequestId(String id) {
        currentRequestId = id;
    }

    public static String getWaterfallId() {
        return currentWaterfallId;
    }

    public static void clearResponseIds() {
        responseIds.clear();
    }

    public static void addResponseId(String id) {
        responseIds.addLast(id);
    }

    public static void clearWaterfallId() {
        currentWaterfallId = "";
    }

    public static void setWaterfallId(String id) {
        currentWaterfallId = id;
    }

    // BANNER
    @Nullable
    public static String getLastResponseId() {
        try {
            // Checked first because getLast throws NoSuchElementException on an empty deque;
            // another thread can still empty it in between, and the catch then turns that into a
            // null result.
            if (!responseIds.isEmpty()) {
                return responseIds.getLast();
            }
        } catch (Exception e) {
            FAdsLogger.logDebug("banner getBannerResponseId error: " + e.getLocalizedMessage());
        }
        return null;
    }
}
