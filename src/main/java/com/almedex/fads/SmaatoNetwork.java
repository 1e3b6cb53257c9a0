/*
 * Adds the Smaato adapter configuration, by class name, to a MoPub SDK configuration builder; if
 * the adapter class is absent at runtime, the NoClassDefFoundError, like any other exception, is
 * logged and startup continues.
 */
package com.almedex.fads;

import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.SmaatoAdapterConfiguration;

final class SmaatoNetwork {

    protected SmaatoNetwork() {
    }

    public static void smaatoConfiguration(SdkConfiguration.Builder builder){
        try {
            builder.withAdditionalNetwork(SmaatoAdapterConfiguration.class.getName());
        } catch (NoClassDefFoundError e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Smaato initializeNetwork NoClassDefFoundError error " + e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: Smaato initializeNetwork error " + e.getLocalizedMessage());
        }
    }
}
