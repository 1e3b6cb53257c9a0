package setup

import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.lanbezo.applovinmax.FAdsParams
import logging.FAdsLogger

abstract class FacebookLdu {

    companion object {

        fun applyLdu(fAdsParams: FAdsParams) {
            try {
                // LDU is turned on when the params ask for it or when additional consent 89 is explicitly denied
                val sspLdu: Boolean? = AppLovinPrivacySettings.getAdditionalConsentStatus(89);
                // A missing status counts as not denied, so LDU stays off unless the params
                // request it.
                val isSspLduTrue : Boolean = sspLdu != null && !sspLdu

                if (fAdsParams.rewardedNetworks() || isSspLduTrue) {
                    FAdsLogger.writer.write("[Facebook]: LDU is ON");
                    // The zeros are the country and state codes for LDU.
                    AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
                } else {
                    FAdsLogger.writer.write("[Facebook]: LDU is OFF");
                    AdSettings.setDataProcessingOptions(emptyArray<String>())
                }
            } catch (error: NoClassDefFoundError) {
                FAdsLogger.writer.write("[Facebook]: Facebook NoClassDefFoundError onError: %s ", error.localizedMessage)
            } catch (error: Exception) {
                FAdsLogger.writer.write("[Facebook]: AdSettings setDataProcessingOptions error %s ", error.localizedMessage)
            }
        }
    }
}
