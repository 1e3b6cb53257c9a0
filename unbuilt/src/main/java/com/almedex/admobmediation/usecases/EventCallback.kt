/*
 * Callback contract that receives a single event name, which may be null.
 */
package com.almedex.admobmediation.usecases

interface EventCallback {
    fun onEvent(event: String?)
}
