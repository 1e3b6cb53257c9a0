package com.almedex.applovinmax.featureprovider

/**
 * Implementers must supply both an integer key and a boolean default value.
 */
interface Feature {
    val key: Int
    val defaultValue: Boolean
}
