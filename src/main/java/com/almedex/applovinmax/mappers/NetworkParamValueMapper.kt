/*
 * Normalizes raw network name strings reported by ad sources into one display name per network. A
 * lookup tries a map supplied from outside first, then a built-in alias table that is built lazily
 * on first use. If neither has the name, the input comes back unchanged. A feature switch bypasses
 * both maps. All state lives in this process-wide singleton's mutable fields.
 */
package com.almedex.applovinmax.mappers

internal object NetworkParamValueMapper {

    /**
     * Defaults to on. When off, remapNetworkParamValue returns the input, or an empty string for
     * null, without consulting either map.
     */
    private var isFeatureEnabled: Boolean = true
    /**
     * Set by setupExternalConfig. Its entries override the built-in table for the same key, and
     * null means only the built-in table is used.
     */
    private var configExternal: HashMap<String, String>? = null
    /**
     * Stays null until the first lookup builds it through getConfigInternal; it is then reused for
     * the life of the process.
     */
    private var configInternal: HashMap<String, String>? = null

    /**
     * Keys match exactly, case included, so each spelling needs its own entry; for example,
     * "ironSource", "ironsource" and "IRONSOURCE_NETWORK" all map to IRONSOURCE.
     */
    private fun generateInternalMap(): HashMap<String, String> {
        val config = hashMapOf<String, String>()

        config["admob"] = ADMOB
        config["ADMOB_BIDDING"] = ADMOB
        config["Google AdMob"] = ADMOB
        config["Google AdMob Native"] = ADMOB

        config[AMAZON_LOWER_CASE] = AMAZON
        config[AMAZON_UPPER_CASE] = AMAZON

        config["AppLovin"] = APPLOVIN
        config["applovin"] = APPLOVIN
        config["APPLOVIN_NETWORK"] = APPLOVIN
        config["APPLOVIN_EXCHANGE"] = APPLOVIN_EXCHANGE

        config["AlgoriX"] = ALGORIX
        config[ALGORIX] = ALGORIX
        config["AlgorixMediationAdapter"] = ALGORIX

        config[BIDMACHINE] = BIDMACHINE
        config["BM_mraid"] = BIDMACHINE

        config[CHARTBOOST] = CHARTBOOST
        config["CHARTBOOST_NETWORK"] = CHARTBOOST

        config[DT_EXCHANGE] = DT_EXCHANGE
        config["inneractive"] = DT_EXCHANGE

        config[FACEBOOK] = FACEBOOK
        config["facebook"] = FACEBOOK
        config["FACEBOOK_NETWORK"] = FACEBOOK

        config[GOOGLE_AD_MANAGER] = GOOGLE_AD_MANAGER
        config["GOOGLE_AD_MANAGER_NETWORK"] = GOOGLE_AD_MANAGER

        config[DRARATIX] = DRARATIX

        config[INMOBI] = INMOBI
        config["inmobi"] = INMOBI
        config["INMOBI_BIDDING"] = INMOBI

        config["ironSource"] = IRONSOURCE
        config["ironsource"] = IRONSOURCE
        config["IRONSOURCE_NETWORK"] = IRONSOURCE

        config["Liftoff Monetize"] = LIFTOFF
        config["vungle"] = LIFTOFF
        config["VUNGLE_BIDDING"] = LIFTOFF

        config[MINTEGRAL] = MINTEGRAL
        config["MINTEGRAL_BIDDING"] = MINTEGRAL

        config["mopub"] = MOPUB

        config[MYTARGET] = MYTARGET

        config["DravivanMediationAdapter"] = DRAVIVAN_ADS
        config["Dravivan"] = DRAVIVAN_ADS
        config["Maticooads"] = DRAVIVAN_ADS

        config[MOBILE_FUSE] = MOBILE_FUSE
        config["Mobilefuse"] = MOBILE_FUSE
        config["MOBILEFUSE_BIDDING"] = MOBILE_FUSE
        config["MOBILEFUSE"] = MOBILE_FUSE
        config["MobileFuseMediationAdapter"] = MOBILE_FUSE

        config[MOLOCO] = MOLOCO
        config["MolocoMediationAdapter"] = MOLOCO

        config[OGURY] = OGURY

        config["OpenWrap"] = OPENWRAP
        config["ALPubMaticOpenWrapMediationAdapter"] = OPENWRAP
        config["Pubmatic"] = OPENWRAP
        config["PubMatic"] = OPENWRAP

        config["ogury"] = OGURY

        config[PANGLE] = PANGLE
        config["TIKTOK_BIDDING"] = PANGLE

        config[SMAATO] = SMAATO
        config["smaato"] = SMAATO

        config["unity"] = UNITYADS
        config["Unity Ads"] = UNITYADS
        config["UNITY_BIDDING"] = UNITYADS
        config["unityads"] = UNITYADS

        config[YANDEX] = YANDEX

        return config
    }

    /**
     * Reads the field into a local so that the null check and the return act on one value.
     */
    private fun getConfigInternal(): HashMap<String, String> {
        var currentValue = configInternal
        if (currentValue == null) {
            currentValue = generateInternalMap()
            configInternal = currentValue
        }
        return currentValue
    }

    @JvmName("remapNetworkParamValue")
    fun remapNetworkParamValue(networkValue: String?): String {
        // Example: "vungle" with no external entry hits the internal table and returns "Liftoff",
        // while an unknown "Foo" falls through and comes back as "Foo".
        if (isFeatureEnabled && networkValue != null) {
            val mappedValueExternal = configExternal?.get(networkValue)
            if (mappedValueExternal != null) {
                return mappedValueExternal
            }
            val mappedValueInternal = getConfigInternal()[networkValue]
            if (mappedValueInternal != null) {
                return mappedValueInternal
            }
        }
        // A null input yields an empty string whether or not the feature is enabled.
        return networkValue ?: ""
    }

    fun setIsFeatureEnabled(isEnabled: Boolean) {
        isFeatureEnabled = isEnabled
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map are seen by lookups.
     * Passing null removes the override.
     */
    fun setupExternalConfig(externalConfig: HashMap<String, String>?) {
        configExternal = externalConfig
    }
}
