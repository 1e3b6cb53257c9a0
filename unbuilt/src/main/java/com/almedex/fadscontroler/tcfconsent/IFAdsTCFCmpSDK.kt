package com.almedex.fadscontroler.tcfconsent

import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFObjectActivity

/**
 * Every call takes the activity wrapper, whose activity may be null.
 */
interface IFAdsTCFCmpSDK {

    fun requestTCFConsentDialog(
        fAdsTCFObjectActivity: FAdsTCFObjectActivity,
        isTestModeEnabled: Boolean
    )

    fun fAdsShowTCFConsentDialog(fAdsTCFObjectActivity: FAdsTCFObjectActivity)

    fun resetTCFConsent(fAdsTCFObjectActivity: FAdsTCFObjectActivity)
}
