package com.almedex.admobmediation.networks

import com.almedex.admobmediation.isNotBlankOrNotEmpty
import com.almedex.admobmediation.trySafety
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo
import java.net.URL

/**
 * Configures the OpenWrap SDK when a store URL is given: it registers that URL as application
 * info, turns off location access and sets the log level from the flag. Everything runs inside
 * trySafety.
 */
class PubmaticNetwork private constructor() {
    companion object {
        fun init(storeUrl: String?, logEnabled: Boolean) {
            trySafety {
                // Without a usable URL the SDK is left untouched, including its logging and
                // location settings.
                if (isNotBlankOrNotEmpty(storeUrl)) {
                    val applicationInfo = POBApplicationInfo()
                    applicationInfo.storeURL = URL(storeUrl)
                    OpenWrapSDK.setApplicationInfo(applicationInfo)
                    OpenWrapSDK.allowLocationAccess(false)
                    OpenWrapSDK.setLogLevel(
                        if (logEnabled) OpenWrapSDK.LogLevel.All
                        else OpenWrapSDK.LogLevel.Off
                    )
                }
            }
        }
    }
}
