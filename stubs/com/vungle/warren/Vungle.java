// Stand-in for Vungle's Vungle entry class (the Vungle SDK can't be had here): initialization ends
// on a later main-looper turn, failing without an app id; a load answers on a later turn (an empty
// placement id fails); a play reports start, viewed, the reward, then the end.
package com.vungle.warren;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vungle.warren.error.VungleException;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static Context appContext;
    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();
    private static Consent consent;

    public static void init(String appId, Context context, InitCallback callback, VungleSettings settings) {
        appContext = context;
        init(appId, context, new InitCallback() {
            @Override
            public void onSuccess() {
                initialized = true;
                callback.onSuccess();
            }

            @Override
            public void onError(VungleException exception) {
                callback.onError(exception);
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
                callback.onAutoCacheAdAvailable(placementId);
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Collection<String> getValidPlacements() {
        return new HashSet<>(loaded);
    }

    /** The stand-in takes part in no auction, so it has no bid token. */
    public static String getAvailableBidTokens(Context context) {
        return null;
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        load(loaded, placementId, callback);
    }

    public static void loadAd(String placementId, AdConfig config, LoadAdCallback callback) {
        load(loaded, placementId, callback);
    }

    static void load(Set<String> into, String placementId, LoadAdCallback callback) {
        // Unlike the Vungle SDK, which downloads the ad from its servers, this stub marks any
        // non-empty placement id as loaded on the next main-looper turn.
        MAIN.post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                callback.onError(placementId, new VungleException("no placement id"));
            } else {
                into.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!loaded.remove(placementId)) {
            MAIN.post(() -> callback.onError(placementId, new VungleException("not loaded")));
            return;
        }
        // Nothing is displayed here: the Vungle SDK opens a full-screen ad, whereas this stub
        // queues start, viewed, reward and end, always as completed with no click.
        MAIN.post(() -> callback.onAdStart(placementId));
        MAIN.post(() -> callback.onAdViewed(placementId));
        MAIN.post(() -> callback.onAdRewarded(placementId));
        MAIN.post(() -> {
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }
    public static void init(final String appId, Context context, final InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    callback.onError(new VungleException("no app id"));
                } else {
                    callback.onSuccess();
                }
            }
        });
    }
}
