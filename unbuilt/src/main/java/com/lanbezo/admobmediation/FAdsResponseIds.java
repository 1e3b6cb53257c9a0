/*
 * Keeps process-wide static state: up to ten recent response ids in arrival order, the last banner
 * id, the last session id and the current response. clearAll, though an instance method, resets
 * the shared ids and the two strings to empty, but it leaves currentResponse as it is.
 */
package com.lanbezo.admobmediation;

import androidx.annotation.Nullable;

import java.util.concurrent.LinkedBlockingDeque;

@SuppressWarnings("SpellCheckingInspection")
public class FAdsResponseIds {
    /**
     * The capacity is 10, and addLast throws IllegalStateException when the deque is full, so
     * callers must remove or clear ids to keep adding.
     */
    private static final LinkedBlockingDeque<String> recentResponseIds = new LinkedBlockingDeque<>(10);
    private static String lastBannerId = "";

    private static String lastSessionId = "";

    private static FAdsResponse currentResponse = null;

    public FAdsResponseIds() {
    }



    public static void addResponseId(String id) {
        recentResponseIds.addLast(id);
    }

    @Nullable
    public static String getBannerResponseId() {
        String result = null;
        try {
            if (!recentResponseIds.isEmpty()) {
                // This reads the most recently added id. If another thread empties the deque after
                // the check, the exception is caught and null is returned.
                result = recentResponseIds.getLast();
            }
        } catch (Exception ex) {
            FAdsUtils.logIfDebug("banner getBannerResponseId error: " + ex.getLocalizedMessage());
        }
        return result;
    }

    public static void clearResponseIds() {
        recentResponseIds.clear();
    }

    public static void removeResponseId(String id) {
        // This removes only the first matching occurrence, since duplicates can be added.
        recentResponseIds.remove(id);
    }

    @SuppressWarnings("unused")
    public static void setLastBannerId(String id) {
        lastBannerId = id;
    }

    public static void clearLastBannerId() {
        lastBannerId = "";
    }

    @SuppressWarnings("unused")
    public static String getLastBannerId() {
        return lastBannerId;
    }

    public static void setLastSessionId(String id) {
        lastSessionId = id;
    }

    public static void clearLastSessionId() {
        lastSessionId = "";
    }

    @SuppressWarnings("unused")
    public static String getLastSessionId() {
        return lastSessionId;
    }

    public static void setCurrentResponse(FAdsResponse response) {
        currentResponse = response;
    }
    @Nullable
    public static FAdsResponse getCurrentResponse() {
        return currentResponse;
    }

    public void clearAll() {
        recentResponseIds.clear();
        lastBannerId = "";
        lastSessionId = "";
    }
}
