/*
 * Holds a log tag that only this class's own code can read.
 */
package com.almedex.admobmediation

internal class FAdsV4Tag {
    companion object {
        private const val tag = "fads_v4"
    }
}
