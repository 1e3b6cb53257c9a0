/*
 * Pairs each ad format with a readable name for display.
 */
package com.almedex.admobmediation

enum class FormatAds(val displayName: String) {
  BANNER("Banner"), INTER("Interstitial"), REWARDED("Rewarded")
}
