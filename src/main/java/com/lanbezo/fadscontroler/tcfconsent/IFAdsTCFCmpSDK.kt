package com.lanbezo.fadscontroler.tcfconsent

import com.lanbezo.fadscontroler.tcfconsent.api.FAdsTCFGoogleConsentMode
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFDataModel

/**
 * The consent flow that a TCF wrapper drives; each call carries the data model, whose activity may
 * be null.
 */
interface IFAdsTCFCmpSDK {

    fun requestTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel)

    fun fAdsShowTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel)

    fun fAdsShowPreferenceCenter(fAdsTCFDataModel: FAdsTCFDataModel)

    fun resetTCFConsent(fAdsTCFDataModel: FAdsTCFDataModel)

    fun googleConsentMode(fAdsTCFDataModel: FAdsTCFDataModel): FAdsTCFGoogleConsentMode
}
