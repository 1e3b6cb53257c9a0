/*
 * Shared constants for this package: the log prefix, the TCF type name, numeric error code strings
 * and the fallback locale.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

internal const val FADS_TCF_ONE_TRUST_TAG = "FAdsTCFCmpOneTrustSDK: "

internal const val FADS_TCF_TYPE_ONETRUST = "TCF_ONETRUST"

internal const val FADS_TCF_ONETRUST_JSON_DATA_IS_EMPTY_ERROR = "1051"

internal const val FADS_TCF_FRAGMENT_ACTIVITY_ERROR = "1050"
internal const val FADS_TCF_FRAGMENT_ACTIVITY_IS_NOT_PART_OF_FRAGMENT_ERROR = "1052"

internal const val FADS_TCF_DEFAULT_LOCALE = "en"
