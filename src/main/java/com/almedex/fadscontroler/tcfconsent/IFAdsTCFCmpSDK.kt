package com.almedex.fadscontroler.tcfconsent

import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFDataModel

/**
 * Every call takes the data model, whose activity may be null.
 */
interface IFAdsTCFCmpSDK {

    fun requestTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel)

    fun fAdsShowTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel)

    fun fAdsShowPreferenceCenter(fAdsTCFDataModel: FAdsTCFDataModel)

    fun resetTCFConsent(fAdsTCFDataModel: FAdsTCFDataModel)
}
