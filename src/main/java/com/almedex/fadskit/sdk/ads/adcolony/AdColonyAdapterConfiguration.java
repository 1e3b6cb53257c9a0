/*
 * Reads an app id and a JSON array of zone ids from the server configuration, and applies the
 * stored GDPR and CCPA flags to AdColony's app options. It then configures the SDK only when the
 * zone ids include one not configured before in this process. The static configuredZoneIds set is
 * shared by all instances and is guarded by the synchronized check-and-configure method. Bidding
 * is not offered, so getBidding returns null.
 */
package com.almedex.fadskit.sdk.ads.adcolony;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.common.Json;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Configures AdColony with the app id and every zone id, once for each new set of zones, with the
 * user's GDPR and CCPA choices in its app options.
 */
public class AdColonyAdapterConfiguration extends FadsBaseAdapterConfiguration {
    /**
     * Lasts for the whole process, and ids are only ever added, so configure runs again only for
     * new zone ids.
     */
    private static final Set<String> configuredZoneIds = new HashSet<>();

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        return null;
    }

    @Override
    public void initializeNetwork(@NotNull Context context, @Nullable Map<String, String> configuration, @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        String appId = configuration == null ? null : getAdColonyParameter("app_id", configuration);
        String allZoneIds = configuration == null ? null : getAdColonyParameter("all_zone_ids", configuration);
        // A missing list becomes empty and fails the check below. Text that is not a JSON array
        // throws out of this method before the listener is called.
        String[] zoneIds = allZoneIds == null ? new String[0] : Json.jsonArrayToStringArray(allZoneIds);
        if (appId == null || zoneIds.length == 0) {
            logAndFail("initialization app_id or all_zone_ids");
            listener.onNetworkInitializationFinished(AdColonyAdapterConfiguration.class, LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
            return;
        }
        // Options are set before configure so the consent values apply. They are set on every
        // initialization, even when configure is then skipped.
        AdColony.setAppOptions(getAdColonyAppOptionsAndSetConsent());
        checkAndConfigureAdColonyIfNecessary(context, appId, zoneIds);
        listener.onNetworkInitializationFinished(AdColonyAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
    }

    /** The server parameter, or null when it is missing or empty. */
    @Nullable
    static String getAdColonyParameter(String key, Map<String, String> serverExtras) {
        String value = serverExtras.get(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    static AdColonyAppOptions getAdColonyAppOptionsAndSetConsent() {
        AdColonyAppOptions options = AdColony.getAppOptions();
        FadsKitServiceLocator locator = FadsKitServiceLocator.Companion.getServiceLocator();
        if (locator != null) {
            boolean gdprApplies = locator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisApply");
            options.setPrivacyFrameworkRequired("GDPR", gdprApplies);
            if (gdprApplies) {
                // The consent string is 1 when consented and 0 otherwise, and it is written only
                // when GDPR applies.
                options.setPrivacyConsentString("GDPR", locator.fadsKitRepository().getBoolean("fAdsKitSetGDPRisConsented") ? "1" : "0");
            }
            boolean ccpaApplies = locator.fadsKitRepository().getBoolean("isCCPAisApply");
            options.setPrivacyFrameworkRequired("CCPA", ccpaApplies);
            if (ccpaApplies) {
                // The CCPA value inverts the opt-out flag: opted out gives 0, not opted out gives
                // 1.
                options.setPrivacyConsentString("CCPA", locator.fadsKitRepository().getBoolean("isCCPAisOptOut") ? "0" : "1");
            }
        }
        return options;
    }

    /** Configures AdColony again only when a zone id is new. */
    static synchronized void checkAndConfigureAdColonyIfNecessary(Context context, String appId, String[] allZoneIds) {
        // Example: with {a,b} configured, a call with [b,a] returns here. A call with [a,c] adds c
        // and configures with a and c.
        if (configuredZoneIds.containsAll(Arrays.asList(allZoneIds))) {
            return;
        }
        configuredZoneIds.addAll(Arrays.asList(allZoneIds));
        // An Activity is passed as it is, and any other context is configured through its
        // application context.
        if (context instanceof Activity) {
            AdColony.configure((Activity) context, appId, allZoneIds);
        } else {
            AdColony.configure((Application) context.getApplicationContext(), appId, allZoneIds);
        }
    }

    static void logAndFail(String message) {
        LogManager.Companion.log(LogMessages.ADAPTER_CONFIGURATION_ERROR.getText(), "AdColony " + message);
    }
}
