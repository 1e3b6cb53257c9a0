/*
 * Configures the PubMatic OpenWrap SDK with the app's store URL, with location access turned off
 * and a log level tied to test mode. initOpenWrap can throw; initOpenWrapSafely runs it inside
 * runSafely.
 */
package d

import com.lanbezo.admobmediation.runSafely
import com.lanbezo.admobmediation.isNonBlankString
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo
import java.net.URL

class OpenWrapHelper {
    companion object OpenWrapInitializer {
        @Throws(Exception::class)
        fun initOpenWrap(storeUrl: String?, isTest: Boolean) {
            // A null or blank URL skips all setup, including the log level. A malformed URL makes
            // URL() throw MalformedURLException before any SDK call is made.
            if (isNonBlankString(storeUrl)) {
                val applicationInfo = POBApplicationInfo()
                val url = URL(storeUrl)
                applicationInfo.setStoreURL(url)
                OpenWrapSDK.setApplicationInfo(applicationInfo)
                OpenWrapSDK.allowLocationAccess(false)
                OpenWrapSDK.setLogLevel(if (isTest) (OpenWrapSDK.LogLevel.All) else OpenWrapSDK.LogLevel.Off)
            }
        }

        fun initOpenWrapSafely(storeUrl: String?, isTest: Boolean) {
            runSafely {
                initOpenWrap(storeUrl, isTest)
            }
        }
    }
}
