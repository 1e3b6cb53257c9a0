package f

/** Packs an event's flags and gives the banner events' levels; FAdsEventParamsProvider does it. */
interface EventParamsProvider {
    fun encodeFlags(flagsParams: FlagsParams): String
    val bannerRequestLevel: Int
    val bannerCachedLevel: Int
}
