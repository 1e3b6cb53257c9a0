/*
 * Initializes the Smaato SDK from the network's configuration map when the adapter is set up, then
 * reports to the caller that setup has finished. The static initialization reads the publisherId
 * entry and builds a logging config that follows the kit's own log switch before calling
 * SmaatoSdk.init with the application context.
 */
package com.almedex.fadskit.sdk.ads.smaato

import android.app.Application
import android.content.Context
import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener
import com.almedex.fadskit.sdk.common.trySafety
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.logs.LogMessages
import com.smaato.sdk.core.Config
import com.smaato.sdk.core.SmaatoSdk
import com.smaato.sdk.core.log.LogLevel

class SomaAdapterConfiguration : FadsBaseAdapterConfiguration() {

    override fun initializeNetwork(
        context: Context,
        configuration: Map<String, String>?,
        listenerFads: FadsOnNetworkInitializationFinishedListener
    ) {
        initialization(context, configuration)
        // Called once initialization returns, even when the map was null or had no publisherId and
        // nothing was initialized.
        listenerFads.onNetworkInitializationFinished(
            SomaAdapterConfiguration::class.java,
            LogMessages.ADAPTER_CONFIGURATION.name
        )
    }

    override fun getBidding(context: Context): String? = null

    override fun getNetworkSdkVersion(): String = ""

    companion object {

        fun initialization(
            context: Context,
            configuration: Map<String, String>?
        ) {
            trySafety {
                // A null map or one without publisherId skips all SDK setup.
                if (configuration != null && configuration.containsKey("publisherId")) {

                    // Falls back to false when the service locator or its repository is absent.
                    val isLogEnabled: Boolean =
                        FadsKitServiceLocator.serviceLocator?.fadsKitRepository()?.isLogEnabled()
                            ?: false

                    // Logging is enabled at DEBUG only when the kit's logs are on; otherwise no
                    // log level is set.
                    val config = Config.builder()
                        .enableLogging(isLogEnabled)
                        .setLogLevel(if (isLogEnabled) LogLevel.DEBUG else null)
                        .build()

                    configuration["publisherId"]?.let { id ->
                        SmaatoSdk.init((context.applicationContext as Application), config, id)
                    }
                }
            }
        }
    }
}
