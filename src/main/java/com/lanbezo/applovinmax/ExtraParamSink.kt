package com.lanbezo.applovinmax

/**
 * Takes the local extra parameters that AppLovinSdkWrapper.applyContentUrlParams hands to an ad
 * (its setLocalExtraParameter).
 */
fun interface ExtraParamSink {
    fun onEvent(key: String, value: Any?)
}
