package com.almedex.admobmediation;

import androidx.annotation.Nullable;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Identifiers caches.
 */
public class FadsCache {

    /**
     * Identifiers for the GooglePlay library to show a banner ad, kept in a bounded deque of up to 10 entries.
     */
    private static final LinkedBlockingDeque<String> googlePlayBannerResponseId = new LinkedBlockingDeque<>(10);

    /**
     * Identifier for the GooglePlay library to show an interstitial ad.
     */
    private static String googlePlayIntertsitialResponseId = "";

    /**
     * Identifier for the GooglePlay library to show a 'rewarded' ad.
     */
    private static String googlePlayRewardedResponseId = "";

    /**
     * Ads configuration.
     */
    private static FAdsParams fAdsParams = null;

    /**
     * Removes all banner ids
     */
    public static void deleteBannerResponseId() {
        googlePlayBannerResponseId.clear();
    }

    /**
     * Removes a banner id
     *
     * @param value banner id
     */
    public static void deleteBannerResponseId(final String value) {
        // Removes only the first matching occurrence; a duplicate id put twice stays in the deque
        // once.
        googlePlayBannerResponseId.remove(value);
    }

    /**
     * Removes an interstitial id
     */
    public static void deleteIntertsitialResponseId() {
        // A cleared id is the empty string, not null, so the getter returns null only if null was
        // put.
        googlePlayIntertsitialResponseId = "";
    }

    /**
     * Removes a 'rewarded' Id
     */
    public static void deleteRewardedResponseId() {
        googlePlayRewardedResponseId = "";
    }

    /**
     * Retrieve the most recently added banner ID
     *
     * @return banner id or {@code null} if there are no banners in cache
     */
    @Nullable
    public static String getBannerResponseId() {
        try {
            if (!googlePlayBannerResponseId.isEmpty()) {
                // Another thread may empty the deque between isEmpty and getLast; the
                // NoSuchElementException is caught and logged, and null is returned.
                return googlePlayBannerResponseId.getLast();
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("banner getBannerResponseId error: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Retrieves the ads configuration.
     *
     * @return configuration, or {@code null} if does not exist
     */
    @Nullable
    public static FAdsParams getFadsParamsDataModel() {
        return fAdsParams;
    }

    /**
     * Retrieve interstitial ID.
     *
     * @return interstitial ID
     */
    public static String getIntertsitialResponseId() {
        return googlePlayIntertsitialResponseId;
    }

    /**
     * Retrieve 'rewarded' ID
     *
     * @return 'rewarded' ID
     */
    public static String getRewardedResponseId() {
        return googlePlayRewardedResponseId;
    }

    /**
     * Appends a banner id to the end of the deque
     *
     * @param value banner id
     */
    public static void putBannerResponseId(String value) {
        // The deque holds at most 10 ids; addLast throws IllegalStateException when it is full
        // instead of dropping the oldest id, so callers must delete ids they no longer need.
        googlePlayBannerResponseId.addLast(value);
    }

    /**
     * Writes the interstitial id.
     *
     * @param value interstitial id
     */
    public static void putIntertsitialResponseId(String value) {
        googlePlayIntertsitialResponseId = value;
    }

    /**
     * Writes the 'rewarded' ID.
     *
     * @param value ID
     */
    public static void putRewardedResponseId(String value) {
        googlePlayRewardedResponseId = value;
    }

    /**
     * Writes the ads configuration.
     *
     * @param value configuration
     */
    public static void setFadsParams(FAdsParams value) {
        fAdsParams = value;
    }

    /**
     * Clears the cache.
     */
    public void clearAll() {
        // Unlike the other members, this is an instance method, and it leaves the ads
        // configuration unchanged.
        googlePlayBannerResponseId.clear();
        googlePlayIntertsitialResponseId = "";
        googlePlayRewardedResponseId = "";
    }
}
