/*
 * Lets the consent activity be asked to clear its screen data.
 */
package com.almedex.fadscontroler.tcfconsent

interface FAdsTCFActivityDelegate {
    fun clearTCFConsentScreenData()
}
