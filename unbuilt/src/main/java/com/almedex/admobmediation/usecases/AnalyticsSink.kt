/*
 * Callback contract for plain events, float value pairs, parameterized events and resets.
 */
package com.almedex.admobmediation.usecases

internal interface AnalyticsSink {
    fun onEvent()

    fun onValues(value1: Float, value2: Float)

    fun onEventWithParams(name: String, params: Map<String, String>)

    fun onReset()
}
