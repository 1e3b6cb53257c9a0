/*
 * Static helpers for the Unity Ads adapters. They resolve the placement id from server extras,
 * write consent metadata from stored GDPR and CCPA flags, and start SDK initialization with the
 * game id and test flag. initUnityAds always writes consent metadata before calling
 * UnityAds.initialize. UnityAdsUtils maps show errors to LogMessages values.
 */
package com.almedex.fadskit.sdk.ads.unityads;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.Map;

public class UnityRouter {

    private static final String ADAPTER_NAME = UnityRouter.class.getSimpleName();

    // Key for the "gameId" value in the server extras map.
    public static final String GAME_ID_KEY = "gameId";

    // Key for the "placementId" value in the server extras map.
    private static final String PLACEMENT_ID_KEY = "placementId";

    // Key for the "isTest" flag in the server extras map.
    public static final String IS_TEST_KEY = "isTest";

    // Key for the "zone_id" value in the server extras map.
    private static final String ZONE_ID_KEY = "zone_id";

    public static String placementIdForServerExtras(@NonNull Map<String, String> serverExtras,
                                                    @NonNull String currentId) {
        // The placementId key wins over zone_id even when its value is empty: {"placementId": "",
        // "zone_id": "z"} returns currentId, because zone_id is not consulted.
        String placementId = null;

        if (serverExtras.containsKey(PLACEMENT_ID_KEY)) {
            placementId = serverExtras.get(PLACEMENT_ID_KEY);
        } else if (serverExtras.containsKey(ZONE_ID_KEY)) {
            placementId = serverExtras.get(ZONE_ID_KEY);
        }

        return !TextUtils.isEmpty(placementId) ? placementId : currentId;
    }

    static void initGdpr(Context context) {
        // Both consents start false and stay false when there is no service locator or it has no
        // activity.
        final MetaData metaData = new MetaData(context.getApplicationContext());
        metaData.set("gdpr.consent", false);
        metaData.set("privacy.consent", false);
        @Nullable FadsKitServiceLocator fadsKitServiceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (fadsKitServiceLocator != null && fadsKitServiceLocator.getActivity() != null) {
            // When GDPR does not apply, gdpr.consent keeps its false default.
            if (fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply")) {
                if (fadsKitServiceLocator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented")) {
                    metaData.set("gdpr.consent", true);
                } else {
                    metaData.set("gdpr.consent", false);
                }
            }

            // When CCPA does not apply, privacy consent is granted. When it applies without an
            // opt-out, privacy consent is also granted.
            if (fadsKitServiceLocator.fadsKitRepository().getBoolean("isCCPAisApply")) {
                if (fadsKitServiceLocator.fadsKitRepository().getBoolean("isCCPAisOptOut")) {
                    metaData.set("privacy.consent", false);
                } else {
                    metaData.set("privacy.consent", true);
                }
            } else {
                metaData.set("privacy.consent", true);
            }
        }
        // Committed on every path, so the defaults are written even when no stored flags are read.
        metaData.commit();
    }

    public static void initUnityAds(Map<String, String> networkParameters,
                                    Context context,
                                    IUnityAdsInitializationListener adsInitializationListener) {
        initGdpr(context);

        @Nullable String gameId = networkParameters.get(GAME_ID_KEY);
        // A missing game id is only logged; initialize is still called with it.
        if (gameId == null || gameId.isEmpty()) {
            LogManager.Companion.log(ADAPTER_NAME + " gameId is missing or entered incorrectly");
        }
        // Test mode is on only when the value parses to 1; a non-numeric value throws
        // NumberFormatException out of this method.
        final boolean isTest = networkParameters.containsKey(IS_TEST_KEY) && Integer.parseInt(networkParameters.get(IS_TEST_KEY)) == 1;
        UnityAds.initialize(context, gameId, isTest, adsInitializationListener);
    }

    public static final class UnityAdsUtils {
        /**
         * Unlisted show errors map to UNSPECIFIED.
         */
        public static LogMessages getErrorCode(UnityAds.UnityAdsShowError unityAdsShowError) {
            switch (unityAdsShowError) {
                case INVALID_ARGUMENT:
                    return LogMessages.ADAPTER_CONFIGURATION_ERROR;
                case VIDEO_PLAYER_ERROR:
                    return LogMessages.VIDEO_PLAYBACK_ERROR;
                case INTERNAL_ERROR:
                    return LogMessages.NETWORK_INVALID_STATE;
                default:
                    return LogMessages.UNSPECIFIED;
            }
        }
    }
}
