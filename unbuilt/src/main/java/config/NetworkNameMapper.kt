/*
 * Maps the ad network names that different sources report to one display name per network. A
 * lookup checks the caller's override map first, then a built-in table created on first use, and
 * otherwise returns the input. While disabled, the mapper returns the input unchanged. State lives
 * in plain fields with no synchronization.
 */
package config

import java.util.HashMap

object NetworkNameMapper {

    private var defaultMap: HashMap<String, String>? = null
    private var overrideMap: HashMap<String, String>? = null
    private var enabled = true

    /**
     * Keys are matched exactly and are case-sensitive, so "Facebook", "facebook" and
     * "FACEBOOK_NETWORK" each need their own entry. A casing not listed here passes through
     * unmapped.
     */
    private fun buildDefaultMap(): HashMap<String, String> {
        val map = hashMapOf<String, String>()

        map["admob"] = "AdMob"
        map["ADMOB_BIDDING"] = "AdMob"
        map["Google AdMob"] = "AdMob"
        map["Google AdMob Native"] = "AdMob"

        map["amazon"] = "AmazonAPS"
        map["AMAZON_MARKETPLACE_NETWORK"] = "AmazonAPS"

        map["AppLovin"] = "Applovin"
        map["applovin"] = "Applovin"
        map["APPLOVIN_NETWORK"] = "Applovin"

        map["APPLOVIN_EXCHANGE"] = "Applovin Exchange"

        map["BidMachine"] = "BidMachine"
        map["BM_mraid"] = "BidMachine"

        map["Chartboost"] = "Chartboost"
        map["CHARTBOOST_NETWORK"] = "Chartboost"

        map["DT Exchange"] = "DT Exchange"
        map["inneractive"] = "DT Exchange"

        map["Facebook"] = "Facebook"
        map["facebook"] = "Facebook"
        map["FACEBOOK_NETWORK"] = "Facebook"

        map["Google Ad Manager"] = "Google Ad Manager"
        map["GOOGLE_AD_MANAGER_NETWORK"] = "Google Ad Manager"

        map["DraraTix"] = "DraraTix"

        map["InMobi"] = "InMobi"
        map["inmobi"] = "InMobi"
        map["INMOBI_BIDDING"] = "InMobi"

        map["ironSource"] = "IronSource"
        map["ironsource"] = "IronSource"
        map["IRONSOURCE_NETWORK"] = "IronSource"

        map["Liftoff Monetize"] = "Liftoff"
        map["vungle"] = "Liftoff"
        map["VUNGLE_BIDDING"] = "Liftoff"

        map["Mintegral"] = "Mintegral"
        map["MINTEGRAL_BIDDING"] = "Mintegral"

        map["mopub"] = "MoPub"

        map["myTarget"] = "myTarget"

        map["Ogury"] = "Ogury"
        map["ogury"] = "Ogury"

        map["Pangle"] = "Pangle"
        map["TIKTOK_BIDDING"] = "Pangle"

        map["Smaato"] = "Smaato"
        map["smaato"] = "Smaato"

        map["unity"] = "UnityAds"
        map["Unity Ads"] = "UnityAds"
        map["UNITY_BIDDING"] = "UnityAds"
        map["unityads"] = "UnityAds"

        map["Yandex"] = "Yandex"

        return map
    }

    /**
     * Built lazily without locking, so concurrent first calls may each build an identical table.
     */
    private fun getDefaultMap(): HashMap<String, String>? {
        if (defaultMap == null) {
            defaultMap = buildDefaultMap()
        }
        return defaultMap
    }

    @JvmName("remapNetworkParamValue")
    fun remapNetworkParamValue(value: String?): String {
        // Null input gives an empty string whether or not the mapper is enabled.
        if (!enabled || value == null) return value.orEmpty()
        // Example: "vungle" with no override gives "Liftoff", an override of "vungle" to "X" gives
        // "X", and "Unknown" returns "Unknown".
        return (overrideMap?.get(value) ?: getDefaultMap()?.get(value)) ?: value
    }

    /**
     * Replaces any earlier overrides rather than merging them, and null clears them. The map is
     * kept by reference, so later changes by the caller affect lookups.
     */
    fun setOverrideMap(map: HashMap<String, String>?) {
        overrideMap = map
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
