/*
 * Exposes a single text label for the device's current network connection.
 */
package com.almedex.fadskit.sdk.common.system

interface FadsKitConnectionManager {
    val connectionName: String
}
