package com.almedex.fadskit.sdk.common.system

/**
 * Device and app facts reported by the SDK. The implementation falls back to placeholders such as
 * "unknown", "0.0.0" or -1 instead of throwing.
 */
interface DeviceManager {

    /**
     * Write advertisement identifier if exist
     */
    fun createAdvertisingIdClient(callback: () -> Unit): String

    /**
     * Read advertising Identifier
     * @return - advertisement id
     */
    fun readAdvertisingIdClient(): String

    /**
     * Saves a generated unique ID only when storage holds none, so repeated calls keep the first
     * ID.
     */
    fun initUniqueID()

    /**
     * Application package name
     */
    fun getPackageName(): String
    /**
     * Internet connection name
     */
    fun getInternetConnectionName(): String
    /**
     * client app version name
     * @return app version as String
     */
    fun getAppClientVersion(): String
    /**
     * Available space in the data directory in megabytes, or -1 on error
     * @return Long of Megabytes
     */
    fun getAvailableDataDirSpaceInMB(): Long
    /**
     * True if the smallest screen width is at least 600dp
     */
    fun isTabletScreen(): Boolean
    /**
     * return model of smartphone
     */
    fun getDeviceModel(): String
    /**
     * Return current device operating system version
     */
    fun getDeviceVersion(): String
}
