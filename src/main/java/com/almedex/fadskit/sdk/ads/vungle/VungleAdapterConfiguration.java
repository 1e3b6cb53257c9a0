/*
 * Sets up the Vungle network for the kit. The constructor stores the router singleton in a static
 * field. getBidding fetches a bid token and falls back to the last one it got. initializeNetwork
 * starts the SDK with the configured app id under a class-wide lock, and reports one result to the
 * listener per call.
 */
package com.almedex.fadskit.sdk.ads.vungle;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration;
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.vungle.warren.Vungle;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class VungleAdapterConfiguration extends FadsBaseAdapterConfiguration {

    public static final String ADAPTER_VERSION = "6.10.2.0";
    private static final String APP_ID_KEY = "appId";
    @Nullable
    private static VungleRouter sVungleRouter;
    /**
     * Holds the most recent non-null bid token, so a failed or null fetch returns the previous
     * token, or null if none was ever fetched.
     */
    private final AtomicReference<String> tokenReference;
    private static final String ADAPTER_NAME = "VungleAdapterConfiguration";

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        return "";
    }

    public VungleAdapterConfiguration() {
        tokenReference = new AtomicReference<>(null);
        sVungleRouter = VungleRouter.getInstance();
    }

    @Nullable
    @Override
    public String getBidding(@NotNull Context context) {
        String token = null;
        try {
            // Exceptions from the token fetch are logged and swallowed, and the cached token is
            // used instead.
            token = Vungle.getAvailableBidTokens(context);
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.REFRESH_TOKEN_ERROR.getText(), e.getLocalizedMessage());
        }
        if (token != null) {
            tokenReference.set(token);
        }
        return tokenReference.get();
    }

    @Override
    public void initializeNetwork(@NotNull Context context, @Nullable Map<String, String> configuration, @NotNull FadsOnNetworkInitializationFinishedListener listener) {
        // Starts true, so an SDK that is already initialized is reported as success with no
        // further call.
        boolean isInitialized = true;
        // Locks on the class, so concurrent calls from any instance initialize one at a time.
        synchronized (VungleAdapterConfiguration.class) {
            try {
                if (!Vungle.isInitialized()) {
                    if (configuration != null && sVungleRouter != null) {
                        String appId = configuration.get(APP_ID_KEY);
                        if (TextUtils.isEmpty(appId)) {
                            // The only path that reports from inside the lock, and it returns at
                            // once, so the final report is skipped.
                            listener.onNetworkInitializationFinished(this.getClass(), LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
                            return;
                        }
                        if (!sVungleRouter.isVungleInitialized()) {
                            sVungleRouter.initVungle(context, appId);
                        } else {
                            // The router already counts as initialized while Vungle does not, and
                            // this is reported as a configuration error.
                            isInitialized = false;
                        }
                    } else {
                        isInitialized = false;
                    }
                }
            } catch (Exception e) {
                LogManager.Companion.log(ADAPTER_NAME + " Initializing Vungle has encounteredan exception.", e);
                isInitialized = false;
            }
        }

        // Success means initVungle returned without throwing, or the SDK was already initialized.
        if (isInitialized) {
            listener.onNetworkInitializationFinished(this.getClass(), LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText());
        } else {
            listener.onNetworkInitializationFinished(this.getClass(), LogMessages.ADAPTER_CONFIGURATION_ERROR.getText());
        }
    }


}
