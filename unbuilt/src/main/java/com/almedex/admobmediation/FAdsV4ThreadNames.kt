/*
 * Keeps the thread name prefix as a private constant.
 */
package com.almedex.admobmediation

class FAdsV4ThreadNames {
    companion object {
        private const val threadNamePrefix = "fads_thread_"
    }
}
