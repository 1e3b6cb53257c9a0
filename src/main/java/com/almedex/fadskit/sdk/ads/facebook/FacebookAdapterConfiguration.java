/*
 * Sets up the Facebook Audience Network SDK for the ad kit and reports when that setup has
 * finished. initializeNetwork builds SDK init settings from a comma-separated placement list in
 * the configuration and may start FacebookBidding. It then calls the supplied listener. The
 * version getter derives the network version from the adapter version string.
 */
package com.almedex.fadskit.sdk.ads.facebook;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.facebook.ads.AudienceNetworkAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FacebookAdapterConfiguration extends FadsBaseAdapterConfiguration {
    private static final String ADAPTER_VERSION = "FacebookAdapter_version";

    private static final String PLACEMENT_IDS_KEY = "placement_ids";
    private static final String NATIVE_BANNER_KEY = "native_banner";
    private static final String FB_NETWORK_NAME = "Facebook";

    @NonNull
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        // drops the last version component of the adapter version
        final String adapterVersion = getAdapterVersion();
        // Cuts at the last dot, so "a.b.c" would give "a.b"; the current constant has no dot, so
        // pos is -1 and the whole string is returned.
        int pos = adapterVersion.lastIndexOf('.');
        return pos < 0 ? adapterVersion : adapterVersion.substring(0, pos);
    }

    @Override
    public void initializeNetwork(@NonNull Context context, @Nullable Map<String, String> configuration, @NonNull FadsOnNetworkInitializationFinishedListener listener) {
        // Locks on the class so that concurrent calls do not initialize the SDK at the same time.
        synchronized (FacebookAdapterConfiguration.class) {
            try {
                if (configuration != null && !configuration.isEmpty()) {
                    List<String> placementIds = new ArrayList<>();
                    String placementJSON = configuration.get(PLACEMENT_IDS_KEY);
                    if (!TextUtils.isEmpty(placementJSON)) {
                        // Splits on commas with any surrounding whitespace, so "111 , 222" gives
                        // ["111", "222"]; an absent or empty value leaves the list empty.
                        placementIds = Arrays.asList(placementJSON.split("\\s*,\\s*"));
                    }

                    AudienceNetworkAds.buildInitSettings(context)
                            .withPlacementIds(placementIds)
                            .initialize();

                    // Bidding starts only when an appId key exists, whatever its value, and
                    // FacebookBidding reports support.
                    if (configuration.containsKey("appId") && FacebookBidding.isBiddingSupported()) {
                        FacebookBidding.initialize(context);
                    }
                }
            } catch (Throwable th) {
                LogManager.Companion.log("Initializing Facebook Audience Network has encountered an exception. ", th);
            }
        }

        // Runs on every path, including null or empty configuration and caught exceptions, and
        // passes the success text each time.
        listener.onNetworkInitializationFinished(FacebookAdapterConfiguration.class, LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
    }

    @Nullable
    @Override
    public String getBidding(@NonNull Context context) {
        return "";
    }
}
