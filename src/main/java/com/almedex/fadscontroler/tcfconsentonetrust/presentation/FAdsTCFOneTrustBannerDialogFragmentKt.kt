/*
 * Holds a key string for the banner fragment's content.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

internal const val KEY_FADS_ONE_TRUST_TCF_CONTENT = "fads_one_trust_banner_fragment"
