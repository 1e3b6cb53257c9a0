/*
 * Turns the active network reported by ConnectivityManager into a short label: disconnected, wifi,
 * gprs, 3g, 4g, 5g or unknown_net. Each read of connectionName asks ConnectivityManager for the
 * active network again. It takes that network's type and subtype and chooses a label through
 * nested when blocks. The label is written to cachedName before it is returned.
 */
package com.almedex.fadskit.sdk.common.system

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * Used as both type and subtype when there is no active network; no case in the when below matches
 * it.
 */
private const val TYPE_NONE = -1

class FadsKitConnectionManagerImpl(
    private val connectivityManager: ConnectivityManager
) : FadsKitConnectionManager {

    /**
     * Read again on every access, so each label reflects the network at the moment of the call.
     */
    private val networkInfo: NetworkInfo?
        get() = connectivityManager.activeNetworkInfo

    /**
     * Holds the last label chosen; it is overwritten on every path that has a network type.
     */
    private var cachedName: String = "disconnected"

    override val connectionName: String
        get() {
            val networkInfo = networkInfo
            val type: Int
            val subType: Int
            // With no network, both values become TYPE_NONE, and the outer else leaves
            // disconnected in place.
            if (networkInfo == null) {
                subType = TYPE_NONE
                type = subType
                cachedName = "disconnected"
            } else {
                type = networkInfo.type
                subType = networkInfo.subtype
            }

            // A type other than wifi or mobile, with an active network, is labelled "unknown_net".
            when (type) {
                ConnectivityManager.TYPE_WIFI -> cachedName = "wifi"
                // Mobile links are grouped by subtype. For example, NETWORK_TYPE_LTE gives 4g,
                // NETWORK_TYPE_HSPA gives 3g, and any unlisted subtype gives unknown_net.
                ConnectivityManager.TYPE_MOBILE -> when (subType) {
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_GPRS -> cachedName = "gprs"
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_IDEN,
                    TelephonyManager.NETWORK_TYPE_UMTS -> cachedName = "3g"
                    TelephonyManager.NETWORK_TYPE_LTE -> cachedName = "4g"

                    TelephonyManager.NETWORK_TYPE_NR -> cachedName = "5g"
                    else -> cachedName = "unknown_net"
                }
                else -> if (type != TYPE_NONE) cachedName = "unknown_net"
            }

            return cachedName
        }
}
