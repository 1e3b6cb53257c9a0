package com.almedex.fadscontroler.tcfconsentonetrust.data

/**
 * Clicked button
 * @param ACCEPT_ALL clicked accept all button
 * @param MANAGE_SETTINGS clicked manage settings button
 * @param MANAGE_VENDORS clicked manage vendors button
 */
enum class FAdsTCFOneTrustClickedStates {
    ACCEPT_ALL,
    MANAGE_SETTINGS,
    MANAGE_VENDORS,
    /**
     * NONE and ERROR are outcomes, not buttons like the entries above.
     */
    NONE,
    ERROR
}
