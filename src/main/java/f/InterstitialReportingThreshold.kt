package f

/** Hears each interstitial's revenue; FAdsInterstitialReportingThreshold reports the first shows over it. */
interface InterstitialReportingThreshold {
    fun onInterstitialRevenue(revenue: String?)
}
