package com.almedex.fadskit.sdk.baseadapters;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * listener for {@link FadsAdaptersConfigurationManager}
 * <p>
 * Updates current adapters (local interface for network initialization)
 *
 * @see FadsOnNetworkInitializationFinishedListener
 */
public interface FadsAdapterConfInitializationListener extends FadsOnNetworkInitializationFinishedListener {
    /**
     * called after all adapters are initialized by {@link FadsAdaptersConfigurationManager}
     *
     * @param configurationHashMap Map with passed configurations from adapter
     */
    void onAdapterConfigurationsInitialized(@NonNull final Map<String, FadsAdapterConfiguration> configurationHashMap);
}
