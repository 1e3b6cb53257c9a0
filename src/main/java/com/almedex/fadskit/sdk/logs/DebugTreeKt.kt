/*
 * Defines the prefix DebugTree adds to debug messages; @Keep keeps it through code shrinking.
 */
package com.almedex.fadskit.sdk.logs

import androidx.annotation.Keep

@Keep
const val KEY_TAG = "[FadsKit] "
