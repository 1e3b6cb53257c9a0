package com.almedex.applovinmax.cmp

import com.applovin.sdk.AppLovinSdkSettings

/**
 * A configuration class to alter default behavior of AppLovin SDK.
 *
 * @param appLovinSdkSettings Contains information about configuration of max SDK.
 */
data class FAdsApplovinMaxSettings(val appLovinSdkSettings: AppLovinSdkSettings?)
