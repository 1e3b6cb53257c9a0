/*
 * Extracts the liid_network value from ad extras as an Int, returning -1 when it is absent or
 * cannot be parsed.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages

object AdsParamsExtractor {
    @JvmStatic
    @Synchronized
    fun getLiidNetwork(localExtras: Map<String, Any>?): Int {
        return try {
            // The value is turned into a string before parsing, so 7 and "7" both give 7. A null
            // value becomes "null", which throws, and the catch logs it and returns -1.
            if (localExtras != null && localExtras.containsKey("liid_network")) {
                (localExtras["liid_network"]).toString().toInt()
            } else {
                LogManager.log(
                    LogMessages.BANNER_ADAPTER_GET_LIID_NETWORK_ID.text,
                    this::class.java,
                    localExtras
                )
                -1
            }
        } catch (ex: Exception) {
            val primaryLog = LogMessages.BANNER_ADAPTER_GET_LIID_NETWORK_ID.text
            LogManager.log(
                message = primaryLog,
                AdsParamsExtractor::class.java,
                ex.localizedMessage
            )
            -1
        }
    }
}
