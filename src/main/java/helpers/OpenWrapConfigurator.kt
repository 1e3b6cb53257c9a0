package helpers

import com.almedex.applovinmax.isNonBlankString
import com.almedex.applovinmax.runSafely
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo
import java.net.URL

class OpenWrapConfigurator {

    companion object {

        /**
         * Passes [storeUrl] to OpenWrap as the store URL, turns off location access and sets the
         * log level from [enableLogs]. Does nothing unless [storeUrl] passes [isNonBlankString].
         */
        fun applyAppInfo(storeUrl: String?, enableLogs: Boolean) {
            runSafely {
                if (isNonBlankString(storeUrl)) {
                    val info = POBApplicationInfo().apply {
                        // java.net.URL throws MalformedURLException when there is no known
                        // protocol, such as for a bare package name. The calls below are then
                        // skipped.
                        storeURL = URL(storeUrl!!)
                    }
                    OpenWrapSDK.setApplicationInfo(info)
                    // Location access and the log level are only set when the app info is set.
                    OpenWrapSDK.allowLocationAccess(false)
                    OpenWrapSDK.setLogLevel(if (enableLogs) OpenWrapSDK.LogLevel.All else OpenWrapSDK.LogLevel.Off)
                }
            }
        }

        /**
         * Passes [value] to [OpenWrapSDK.setGDPREnabled]. Does nothing unless [strValue] passes [isNonBlankString].
         */
        fun applyGdprConsent(strValue: String?, value: Boolean) {
            runSafely {
                // strValue is only a presence check. The consent flag itself comes from value.
                if (isNonBlankString(strValue)) {
                    OpenWrapSDK.setGDPREnabled(value)
                }
            }
        }
    }
}
