/*
 * Sets 0 as the default integer for preference values.
 */
package com.almedex.fadscontroler.storage

const val KEY_DEFAULT_PREFERENCE_VALUE: Int = 0
