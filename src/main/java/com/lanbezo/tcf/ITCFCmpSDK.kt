/*
 * The consent controller that TCFxCMPConsentWrapper drives.
 */
package com.lanbezo.tcf

interface ITCFCmpSDK {
    fun requestTCFConsentDialog(tcfDataModel: TCFDataModel)
    fun showTCFConsentDialog(tcfDataModel: TCFDataModel)
    fun showPreferenceCenter(tcfDataModel: TCFDataModel)
    fun resetTCFConsent(tcfDataModel: TCFDataModel)
    /**
     * Nullable return: the xCMP implementation gives null when the activity is missing or reading
     * the consent mode fails.
     */
    fun googleConsentMode(tcfDataModel: TCFDataModel): TCFGoogleConsentMode?
}
