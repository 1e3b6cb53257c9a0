/*
 * Contract for recording ad clicks, view taps, and the moments the app is left and resumed.
 */
package com.almedex.admobmediation.usecases

interface FAdsBackgroundTimeTrackingUseCase {
    fun clickFromSDK(event: String, params: MutableMap<String, String>)
    fun clickOnView(x: Float, y: Float)
    fun returnToTheApp()
    fun leaveTheApp()
}
