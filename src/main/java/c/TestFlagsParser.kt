/*
 * Copies the "isTestFailToPlay" and "isTestFailToShow" test switches from the config JSON onto
 * `FAdsParams`. A flag becomes true only when its value is exactly 1, and a missing key or null
 * object sets false. The two functions read the same keys but write different setters:
 * banner-loaded and interstitial-shown in the first, interstitial-loaded and rewarded-loaded in
 * the alternate one. Nothing here catches the exception `getInt` raises on a non-numeric value, so
 * it reaches the caller.
 */
package c

import com.lanbezo.admobmediation.FAdsParams
import org.json.JSONObject

internal class TestFlagsParser {
    companion object {
        fun parseFailToPlayAndShow(
            paramsJSONObject: JSONObject?,
            adsParams: FAdsParams
        ) {
            if (paramsJSONObject != null) {
                if (paramsJSONObject.has("isTestFailToPlay")) {
                    // org.json's `getInt` also accepts numeric strings, so "1" counts as on.
                    adsParams.setBannerLoaded(paramsJSONObject.getInt("isTestFailToPlay") == 1)
                } else {
                    adsParams.setBannerLoaded(false)
                }
                if (paramsJSONObject.has("isTestFailToShow")) {
                    adsParams.setInterstitialShown(paramsJSONObject.getInt("isTestFailToShow") == 1)
                } else {
                    adsParams.setInterstitialShown(false)
                }
            } else {
                adsParams.setBannerLoaded(false)
                adsParams.setInterstitialShown(false)
            }
        }

        fun parseFailToPlayAndShowAlt(
            paramsJSONObject: JSONObject?,
            adsParams: FAdsParams
        ) {
            if (paramsJSONObject != null) {
                if (paramsJSONObject.has("isTestFailToPlay")) {
                    // In this variant the fail-to-play switch drives the interstitial-loaded
                    // setter.
                    adsParams.setInterstitialLoaded(paramsJSONObject.getInt("isTestFailToPlay") == 1)
                } else {
                    adsParams.setInterstitialLoaded(false)
                }
                if (paramsJSONObject.has("isTestFailToShow")) {
                    // The fail-to-show switch drives the rewarded-loaded setter.
                    adsParams.setRewardedLoaded(paramsJSONObject.getInt("isTestFailToShow") == 1)
                } else {
                    adsParams.setRewardedLoaded(false)
                }
            } else {
                adsParams.setInterstitialLoaded(false)
                adsParams.setRewardedLoaded(false)
            }
        }
    }
}
