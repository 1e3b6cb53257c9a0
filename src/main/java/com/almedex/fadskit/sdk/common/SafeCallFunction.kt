/*
 * Action interface whose single run method takes no argument and returns nothing.
 */
package com.almedex.fadskit.sdk.common

interface SafeCallFunction {
    fun run()
}
