/*
 * Callback interface: implementers receive each FAdsTCFOneTrustClickedStates value through
 * onEvent.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.data

interface FAdsTCFOneTrustDelegate {

    fun onEvent(clickedState: FAdsTCFOneTrustClickedStates)
}
