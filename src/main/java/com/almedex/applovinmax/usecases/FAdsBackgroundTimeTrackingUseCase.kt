/*
 * Events that the implementation combines to time a return after an SDK click.
 */
package com.almedex.applovinmax.usecases

interface FAdsBackgroundTimeTrackingUseCase {
    fun clickFromSDK(event: String, params: Map<String, String>)
    fun clickOnView(x: Float, y: Float)
    fun leaveTheApp()
    fun returnToTheApp()
}
