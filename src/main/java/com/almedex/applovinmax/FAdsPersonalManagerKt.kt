/*
 * String values for the three consent states: unknown, not granted and granted.
 */
package com.almedex.applovinmax

const val CONSENT_STATE_UNKNOWN = "unknown"
const val CONSENT_STATE_NOT_GRANTED = "notGranted"
const val CONSENT_STATE_GRANTED = "granted"
