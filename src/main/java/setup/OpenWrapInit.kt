/*
 * Configures the PubMatic OpenWrap SDK with a store URL, location access off, and full logging
 * only in testing mode.
 */
package setup

import com.lanbezo.applovinmax.isNonBlank
import com.lanbezo.applovinmax.trySafety
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo
import java.net.URL

abstract class OpenWrapInit {

    companion object {

        fun initOpenWrapAsync(package_name: String, is_testing_mode: Boolean) {
            trySafety {
                // A blank value skips every setting, including the log level.
                if (package_name.isNonBlank()) {
                    val app_info = POBApplicationInfo()
                    // URL throws MalformedURLException for a string with no protocol, so
                    // package_name must be a full store URL.
                    app_info.storeURL = URL(package_name)
                    OpenWrapSDK.setApplicationInfo(app_info)
                    OpenWrapSDK.allowLocationAccess(false)
                    OpenWrapSDK.setLogLevel(if (is_testing_mode) OpenWrapSDK.LogLevel.All else OpenWrapSDK.LogLevel.Off)
                }
            }
        }
    }
}
