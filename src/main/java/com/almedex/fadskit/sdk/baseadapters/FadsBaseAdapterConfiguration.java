package com.almedex.fadskit.sdk.baseadapters;

import androidx.annotation.NonNull;

/**
 * Base configuration for adapters from the SDK.
 */

public abstract class FadsBaseAdapterConfiguration implements FadsAdapterConfiguration {

    /**
     * Empty by default; subclasses override this to report their SDK version.
     */
    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        return "";
    }

}
