package cascade

/**
 * One waterfall of an interstitial or rewarded cascade: its ad unit and its id in the config
 * ("main" for the format's own ad unit).
 */
data class FAdsWaterfallModel(val adUnit: String, val id: String)
