/*
 * Configures the Prebid SDK from a string map of network settings and reports the result to a
 * listener. initializeNetwork sets the server host to the fixed auction URL, then the application
 * context, optional geo sharing, an external user id, the account id and an optional debug flag,
 * and finally signals completion. Every setting goes through static PrebidMobile setters, so it is
 * process-wide rather than tied to one adapter instance.
 */
package com.almedex.fadskit.sdk.ads.prebid;

import android.content.Context;
import android.text.TextUtils;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.prebidsdk.ExternalUserId;
import com.almedex.prebidsdk.PrebidMobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.prebid.mobile.Host;

class PrebidAdapterConfiguration extends FadsBaseAdapterConfiguration {
    public static final String KEY_PRE_BID = "prebid";
    public static final String KEY_BIDDING_PROD = "https://bidding.example/openrtb2/auction";

    public static final String KEY_BID_ACC_ID = "accountId";
    public static final String KEY_BID_TEST_MODE = "isTest";

    /**
     * Single-entry, unmodifiable MIME list that the interstitial and rewarded adapters both pass
     * to their video parameters.
     */
    public static final List<String> mimesType = Collections.singletonList("video/mp4");

    // Uses the client user id from the config, falling back to the one stored in the repository.
    private static void setUpExternalUserId(Map<String, String> apiKey) {
        String extUserId = "";
        if (apiKey.containsKey("user_id_client")) {
            extUserId = apiKey.get("user_id_client");
        } else if (FadsKitServiceLocator.Companion.getServiceLocator() != null) {
            extUserId = FadsKitServiceLocator.Companion.getServiceLocator().fadsKitRepository().getFadsKitSetUserIdFromClient();

        }
        // TextUtils.isEmpty treats null and "" alike, so a key mapped to null, or no key and no
        // service locator, only logs an error and setExternalUserIds is not called.
        if (!TextUtils.isEmpty(extUserId)) {
            List<ExternalUserId> externalUserIds = new ArrayList<>();
            externalUserIds.add(new ExternalUserId("extern", extUserId, null, null));
            PrebidMobile.setExternalUserIds(externalUserIds);
        } else {
            LogManager.Companion.log("Error PrebidMobile, user_id");
        }


    }

    private static void setUpPrebidAccounts(Map<String, String> apiKey) {
        try {
            if (apiKey.containsKey(KEY_BID_ACC_ID)) {
                PrebidMobile.setPrebidServerAccountId(apiKey.get(KEY_BID_ACC_ID));
            } else {
                LogManager.Companion.log("Error PrebidMobile setUpPrebidAccounts : " + apiKey);
            }

            if (apiKey.containsKey(KEY_BID_TEST_MODE)) {
                // Only the integer 1 enables debug: "1" gives true and "0" or "2" false, while
                // "true" or a null value throws NumberFormatException. That is caught below after
                // the account id has already been applied, so it never fails initializeNetwork.
                PrebidMobile.setPbsDebug(Integer.parseInt(apiKey.get(KEY_BID_TEST_MODE)) == 1);
                LogManager.Companion.log("PrebidMobile set up PrebidMobile setPbsDebug: ok");
            }

        } catch (Exception e) {
            LogManager.Companion.log("Error setUpPrebidAccounts : " + e.getMessage());
        }
    }

    @NotNull
    @Override
    public String getNetworkSdkVersion() {
        return null;
    }

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        return null;
    }

    @Override
    public void initializeNetwork(@NotNull Context context,
                                  @Nullable Map<String, String> apiKey,
                                  @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        // A null apiKey throws at the first containsKey call and, like any other exception here,
        // is reported through the catch as an error message instead of success.
        try {

            // Host.CUSTOM is a static shared constant, so setting its URL here changes it for
            // every other use of Host.CUSTOM in the process.
            Host customHost = Host.CUSTOM;
            customHost.setHostUrl(KEY_BIDDING_PROD);
            PrebidMobile.setApplicationContext(context);
            // Unlike isTest, a non-numeric geo value throws straight into the outer catch, so the
            // host, user id and account are never set and the listener gets the error.
            if (apiKey.containsKey("geo"))
                PrebidMobile.setShareGeoLocation(Integer.parseInt(apiKey.get("geo")) == 1);
            PrebidMobile.setPrebidServerHost(customHost);
            setUpExternalUserId(apiKey);
            // setUpExternalUserId has no try of its own, so its failures abort initialization;
            // setUpPrebidAccounts catches its own.
            setUpPrebidAccounts(apiKey);

            // Success is reported only if every step above returned normally; on an exception the
            // listener is called with the error message instead.
            listener.onNetworkInitializationFinished(this.getClass(),
                    LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
        } catch (Exception e) {
            LogManager.Companion.log("Error init : " + e.getMessage());
            listener.onNetworkInitializationFinished(this.getClass(),
                    "Error init : " + e.getMessage());
        }
    }
}
