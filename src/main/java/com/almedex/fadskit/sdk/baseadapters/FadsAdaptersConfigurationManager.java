package com.almedex.fadskit.sdk.baseadapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.ads.CheckThatClassExists;
import com.almedex.fadskit.sdk.common.TaskExecutor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Manager allows to init and refresh current adapters, check if they were initiated
 */
public class FadsAdaptersConfigurationManager implements FadsAdapterConfInitializationListener {
    /**
     * Filled from adapter callbacks and read by isAdapterCalledForInit, hence the synchronized
     * wrapper.
     */
    private final Set<String> adaptersConfigurationNameSDK = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Holds the first configuration stored for each key; later ones for the same key are ignored.
     */
    private final Map<String, FadsAdapterConfiguration> adaptersConfigurationSDK = Collections.synchronizedMap(new HashMap<String, FadsAdapterConfiguration>());
    @Nullable
    private FadsOnNetworkInitializationFinishedListener finishedListener;
    @Nullable
    private FadsAdapterConfigSdkInitializationListener sdkInitializationListener;


    /**
     * Only identifiers whose class can be found are recorded. Missing classes are only logged, so
     * isAdapterCalledForInit stays false for them.
     */
    private void addClassIfExists(@NonNull String identifier) {
        if (CheckThatClassExists.checkThatClassExists(identifier)) {
            adaptersConfigurationNameSDK.add(identifier);
        } else {
            LogManager.Companion.log(LogMessages.SDK_INITIALIZATION_NO_CLASS_FOUND_ERROR.getText(), identifier);
        }
    }

    /**
     * Adds the given adapter identifiers whose classes exist.
     * @param addTo {@link Set} of adapter identifiers to add.
     */
    public void adaptersConfigurationNameSDK(Set<String> addTo) {
        for (String item : addTo) {
            addClassIfExists(item);
        }
    }

    /**
     * Try to initiate adapters
     *
     * @param context Application context {@link Context}.
     * @param taskExecutor {@link TaskExecutor}.
     * @param adapters Current names of the adapters {@link FadsAdapterConfiguration}.
     * @param activeAdapters Data for the initiation.
     * @param sdkInitializationListener {@link FadsAdapterConfigSdkInitializationListener}.
     * @param onAdapterNetworkInitializationListener {@link FadsOnNetworkInitializationFinishedListener}.
     */
    public void initialize(@NonNull final Context context,
                           @NonNull final TaskExecutor taskExecutor,
                           @NonNull final Set<String> adapters,
                           @NonNull final Map<String, Map<String, String>> activeAdapters,
                           @NonNull final FadsAdapterConfigSdkInitializationListener sdkInitializationListener,
                           @NonNull final FadsOnNetworkInitializationFinishedListener onAdapterNetworkInitializationListener) {
        // Both listeners are stored before the background task starts, so callbacks arriving from
        // that work can find them.
        this.sdkInitializationListener = sdkInitializationListener;
        this.finishedListener = onAdapterNetworkInitializationListener;
        LogManager.Companion.log(LogMessages.GLOBAL_ADAPTER_CONFIGURATION.getText(), adapters, activeAdapters);
        runTaskInNewThreadAndReturnInMain(taskExecutor, new AdapterConfigInitializationManager(context, taskExecutor, adapters, activeAdapters, this));
    }

    /**
     * Runs the initialization task on a background thread.
     *
     * @param taskExecutor {@link TaskExecutor}
     * @param adapterConfInit {@link AdapterConfigInitializationManager}
     */
    private void runTaskInNewThreadAndReturnInMain(TaskExecutor taskExecutor, AdapterConfigInitializationManager adapterConfInit) {
        try {
            if (taskExecutor != null) {
                // The catch below covers only scheduling. Exceptions thrown later on the
                // background thread are not caught here.
                taskExecutor.runOnBackgroundThread(() -> {
                    adapterConfInit.doInBackground((updatedClasses, sdkInitializationHashMap)
                            -> {
                        updatedClasses.onAdapterConfigurationsInitialized(sdkInitializationHashMap);
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                });
            } else {
                LogManager.Companion.log(LogMessages.ADAPTER_INITIALIZATION_ERROR.getText(), adapterConfInit.toString());
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.ADAPTER_INITIALIZATION_ERROR.getText(), e.getLocalizedMessage());
        }
    }

    /**
     * Checks if current adapter has already initiated previously or not and returns the result
     *
     * @param adapterIdentifier Identifier of the adapter as {@link String} to compare.
     * @return {@link Boolean} after check.
     */
    public synchronized boolean isAdapterCalledForInit(String adapterIdentifier) {
        // True only for classes confirmed to exist through adaptersConfigurationNameSDK or a
        // finished network callback.
        LogManager.Companion.log(LogMessages.ADAPTER_INITIALIZED_ALREADY.getText(), adapterIdentifier, adaptersConfigurationNameSDK.contains(adapterIdentifier));
        return adaptersConfigurationNameSDK.contains(adapterIdentifier);
    }

    /**
     * Gets called after the initiation and returns the result to the client's callback
     *
     * @param configurationHashMap {@link Map} of broadcasted initialized adapters.
     */
    @Override
    public void onAdapterConfigurationsInitialized(@NonNull final Map<String, FadsAdapterConfiguration> configurationHashMap) {
        try {
            // Copied to a local so the null check and the call use the same listener even if the
            // field changes meanwhile.
            final FadsAdapterConfigSdkInitializationListener initializationListener = sdkInitializationListener;
            if (configurationHashMap != null) {
                //add to SDK
                for (String conf : configurationHashMap.keySet()) {
                    // Existing entries win, so an adapter already registered keeps its first
                    // configuration.
                    if (!adaptersConfigurationSDK.containsKey(conf)) {
                        adaptersConfigurationSDK.put(conf, configurationHashMap.get(conf));
                    }
                }
            }

            if (initializationListener != null) {
                // Receives the incoming map only, not the accumulated adaptersConfigurationSDK.
                initializationListener.onInitializationFinished(configurationHashMap);
                // Cleared after it fires, so the SDK listener is notified at most once per
                // initialize. A later result only logs an error.
                this.sdkInitializationListener = null;
            } else {
                LogManager.Companion.log(LogMessages.SDK_INITIALIZATION_LISTENER_ERROR.getText());
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.SDK_INITIALIZATION_LISTENER_ERROR.getText(), e.getLocalizedMessage());
        }
    }

    /**
     * Gets called when one specific adapter has initiated
     * and then returns the results to the callback
     *
     * @param clazz {@link Class} of {@link FadsAdapterConfiguration}
     * @param code  {@link String} of the status
     */
    @Override
    public void onNetworkInitializationFinished(@NonNull final Class<? extends FadsAdapterConfiguration> clazz, @NonNull final String code) {
        // Before initialize sets a listener, nothing is recorded or forwarded; only the success
        // log runs.
        if (finishedListener != null) {
            // getCanonicalName is null for anonymous and local classes, and such adapters are not
            // recorded.
            final String name = clazz.getCanonicalName();
            if (name != null) {
                addClassIfExists(name);
            } else {
                LogManager.Companion.log(LogMessages.SDK_INITIALIZATION_NO_CLASS_FOUND_ERROR.getText(), name);
            }
            finishedListener.onNetworkInitializationFinished(clazz, code);
        }
        LogManager.Companion.log(LogMessages.ADAPTER_INITIALIZATION_SUCCESS.getText(), clazz, code);
    }

    /**
     * Returns the bidding token of an initialized adapter.
     * @param context {@link Context}
     * @param name of the adapter
     * @return the bidding token, or null if it is not available
     */
    @Nullable
    public synchronized String refreshToken(@Nullable final Context context, String name) {
        try {
            // A null context or an unknown name gives null. Exceptions from getBidding are logged
            // and also give null.
            if (context != null && adaptersConfigurationSDK.containsKey(name)) {
                return adaptersConfigurationSDK.get(name).getBidding(context);
            }
        } catch (Exception e) {
            LogManager.Companion.log(LogMessages.REFRESH_TOKEN_ERROR_MAIN_ADAPTER.getText(), e.getLocalizedMessage());
        }
        return null;
    }
}
