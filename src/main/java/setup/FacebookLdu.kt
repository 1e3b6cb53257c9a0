/*
 * Sets Facebook's data processing options from the CCPA opt-out flag and AppLovin's additional
 * consent status, either turning Limited Data Use on or clearing all options.
 */
package setup

import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.lanbezo.applovinmax.FAdsParams
import logging.Logger

abstract class FacebookLdu {

    companion object {

        fun applyLdu(fAdsParams: FAdsParams) {
            try {
                // LDU is turned on when the params ask for it or when additional consent 89 is explicitly denied
                val sspLdu: Boolean? = AppLovinPrivacySettings.getAdditionalConsentStatus(89);
                // A null status (unknown) gives false, and so does true; only an explicit false
                // gives true.
                val isSspLduTrue : Boolean = sspLdu != null && !sspLdu

                if (fAdsParams.isCcpaOptOut || isSspLduTrue) {
                    Logger.printLog("[Facebook]: LDU is ON");
                    AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
                } else {
                    Logger.printLog("[Facebook]: LDU is OFF");
                    AdSettings.setDataProcessingOptions(emptyArray<String>())
                }
            } catch (error: NoClassDefFoundError) {
                Logger.printLog("[Facebook]: Facebook NoClassDefFoundError onError: %s ", error.localizedMessage)
            } catch (error: Exception) {
                Logger.printLog("[Facebook]: AdSettings setDataProcessingOptions error %s ", error.localizedMessage)
            }
        }
    }
}
