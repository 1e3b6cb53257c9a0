/*
 * Sets up the OpenWrap SDK with the app's store URL, location access turned off and a log level
 * picked from a flag. It does nothing when the store URL fails the isNotBlankOrNotEmpty check.
 */
package com.almedex.applovinmax.networks

import com.almedex.applovinmax.isNotBlankOrNotEmpty
import com.almedex.applovinmax.trySafety
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo
import java.net.URL

class PubmaticNetworks private constructor() {
    companion object {
        fun init(storeUrl: String?, logEnabled: Boolean) {
            trySafety {
                if (storeUrl.isNotBlankOrNotEmpty()) {
                    // Turns the boolean into the SDK's All or Off level; no middle levels are
                    // used.
                    fun enableLog(enabled: Boolean): OpenWrapSDK.LogLevel {
                        return if (enabled) {
                            OpenWrapSDK.LogLevel.All
                        } else {
                            OpenWrapSDK.LogLevel.Off
                        }
                    }

                    // URL(storeUrl) throws MalformedURLException for a string with no known
                    // protocol, so the location and log calls after it run only if this one
                    // succeeds.
                    OpenWrapSDK.setApplicationInfo(POBApplicationInfo().apply { setStoreURL(URL(storeUrl)) })
                    OpenWrapSDK.allowLocationAccess(false)
                    OpenWrapSDK.setLogLevel(enableLog(logEnabled))
                }
            }
        }
    }
}
