/*
 * Groups device screen, type and app fields, each with a default so an instance can be built with
 * no arguments.
 */
package com.chartboost.sdk.impl

internal data class DeviceBodyFields(
    val deviceWidth: Int = 0,
    val deviceHeight: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val scale: Float = 0f,
    val dpi: String? = "",
    val ortbDeviceType: Int = Defaults.ortbDeviceType,
    val deviceType: String = "phone",
    val packageName: String? = null,
    val versionName: String? = null,
    val isPortrait: Boolean = true,
)
