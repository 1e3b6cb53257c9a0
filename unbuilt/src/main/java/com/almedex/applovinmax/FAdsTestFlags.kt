/*
 * Copies test flags from optional JSON into FAdsParams visibility setters. parseTestFlags drives
 * the ad view and rewarded flags, and parseSecondaryTestFlags drives the banner and interstitial
 * flags, both reading the same two keys.
 */
package com.almedex.applovinmax

import org.json.JSONObject

internal class FAdsTestFlags {
	companion object {
		fun parseTestFlags(flags: JSONObject?, adsParams: FAdsParams) {
			if (flags != null) {
				// A flag is true only when its integer value is exactly 1, so {"isTestFailToPlay":
				// 2} sets false; getInt throws JSONException if the value can't be read as a
				// number.
				if (flags.has("isTestFailToPlay")) adsParams.setAdViewVisible(flags.getInt("isTestFailToPlay") == 1)
				else adsParams.setAdViewVisible(false)

				if (flags.has("isTestFailToShow")) adsParams.setRewardedVisible(flags.getInt("isTestFailToShow") == 1)
				else adsParams.setRewardedVisible(false)
			} else {
				// With no JSON, both flags are reset to false rather than left as they were.
				adsParams.setAdViewVisible(false)
				adsParams.setRewardedVisible(false)
			}
		}

		fun parseSecondaryTestFlags(flags: JSONObject?, adsParams: FAdsParams) {
			if (flags != null) {
				if (flags.has("isTestFailToPlay")) adsParams.setBannerVisible(flags.getInt("isTestFailToPlay") == 1)
				else adsParams.setBannerVisible(false)

				if (flags.has("isTestFailToShow")) adsParams.setInterstitialVisible(flags.getInt("isTestFailToShow") == 1)
				else adsParams.setInterstitialVisible(false)
			} else {
				adsParams.setBannerVisible(false)
				adsParams.setInterstitialVisible(false)
			}
		}
	}
}
