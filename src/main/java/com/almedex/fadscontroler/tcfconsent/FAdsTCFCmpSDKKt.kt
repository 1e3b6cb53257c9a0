/*
 * Shared constants for the consent SDK: a product flag, error code strings, a custom status value,
 * a status string for form loading, and a log tag.
 */
package com.almedex.fadscontroler.tcfconsent

const val FADS_TCF_STATE_AGE_GATE_COLORING_PRODUCT: Boolean = false
const val FADS_TCF_TIMEOUT_ERROR_CODE: String = "5555"
private const val FADS_TCF_ACTIVITY_ERROR_CODE: String = "4444"

const val FADS_TCF_REQUEST_ERROR_CODE = "1111"
const val FADS_TCF_INIT_ERROR_CODE = "2222"

const val FADS_TCF_CUSTOM_STATUS = -1
const val FADS_TCF_CUSTOM_STATUS_LOAD_FORM = "-100"

const val FADS_TCF_TAG = "FAdsTCFCmpSDK"
