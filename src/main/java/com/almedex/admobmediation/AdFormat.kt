/*
 * Names the three ad formats, each with a display label.
 */
package com.almedex.admobmediation

enum class AdFormat(val label: String) {
    BANNER("Banner"),
    INTER("Interstitial"),
    REWARDED("Rewarded")
}
