// Stand-in for the DraraTix ad SDK (the network's SDK can't be had here): it keeps the settings, starts
// on a later main-looper turn (an empty distributor id fails) and holds one placement a name.
package com.draratix.android.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draratix.android.sdk.consent.ConsentStatus;
import com.draratix.android.sdk.placement.Placement;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps every setting in static fields and hands out one shared Placement per name. The consent
 * overload of initialize records state around the boolean overload, which only posts the outcome
 * and ignores the context.
 */
public class DraraTix {
    public static final DraraTix INSTANCE = new DraraTix();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, Placement> placements = new HashMap<>();
    private static ConsentStatus consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN;
    private static String userId;
    private static boolean ageRestrictedUser;
    private static DraraTixState initializationState;

    public static void initialize(Context context, String distributorId, String userId, boolean ageRestrictedUser,
            DraraTixIf.DraraTixInitializationListener listener) {
        DraraTix.userId = userId;
        DraraTix.ageRestrictedUser = ageRestrictedUser;
        MAIN.post(() -> {
            if (distributorId.isEmpty()) {
                listener.initializationFailed();
            } else {
                listener.initializationComplete();
            }
        });
    }

    public static void initialize(Context context, String distributorId, String userId, ConsentStatus consentStatus,
            DraraTixIf.DraraTixInitializationListener listener) {
        DraraTix.consentStatus = consentStatus;
        // The boolean overload never sets this state, so code that calls only that overload reads
        // null here.
        initializationState = DraraTixState.INITIALIZING;
        initialize(context, distributorId, userId, false, new DraraTixIf.DraraTixInitializationListener() {
            @Override
            public void initializationComplete() {
                initializationState = DraraTixState.INITIALIZATION_COMPLETE;
                listener.initializationComplete();
            }

            @Override
            public void initializationFailed() {
                initializationState = null;
                listener.initializationFailed();
            }
        });
    }

    /** Null until an initialization starts, and again after one fails. */
    public static DraraTixState getInitializationState() {
        return initializationState;
    }

    public static void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public static synchronized Placement getPlacement(String name) {
        return placements.computeIfAbsent(name, Placement::new);
    }
}
