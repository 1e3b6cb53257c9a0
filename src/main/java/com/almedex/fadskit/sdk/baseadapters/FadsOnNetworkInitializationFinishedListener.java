package com.almedex.fadskit.sdk.baseadapters;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

/**
 * Callback that notifies that one adapter object representing one demand network has finished initializing completely.
 */
public interface FadsOnNetworkInitializationFinishedListener {
    /**
     * Called when the adapter has finished its initialization.
     *
     * @param adapterClass {@link Class} of adapter that was initiated.
     * @param code         {@link String} representation.
     */
    void onNetworkInitializationFinished(@NonNull Class<? extends FadsAdapterConfiguration> adapterClass,
                                         @NotNull String code);
}
