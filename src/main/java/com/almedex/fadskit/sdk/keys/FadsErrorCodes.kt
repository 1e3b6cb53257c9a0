/*
 * Holds a single numeric error code, for a failed bid.
 */
package com.almedex.fadskit.sdk.keys

const val KEY_ERROR_FAILED_BID = 1
