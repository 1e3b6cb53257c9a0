/*
 * Declares the config-request use case: requesting a new config and reporting a Boolean through
 * isConfigUpdated, deciding from an expiry date whether an update is needed, and passing on
 * privacy, URL, tablet and logging settings.
 */
package com.almedex.fadskit.sdk.config

import java.util.Calendar

interface IRequestConfigUseCase {
    fun requestNewConfig(isConfigUpdated: (Boolean) -> Unit)
    fun setUpDefaultUserRequestId()
    fun checkIfNeedUpdateConfig(expiredConfigDate: Calendar): Boolean
    fun isConsentStateExist(): Boolean
    fun checkIsConfigProceed(): Boolean
    fun fAdsKitSetGDPR(apply: Boolean, consented: Boolean)
    fun fAdsKitSetCCPA(apply: Boolean, optOut: Boolean)
    fun fAdsKitSetURLs(urlConfig: String?)
    fun fadsUrlStatistics(fadsUrlStatistics: String?)
    fun fAdsKitSetPad(tablet: Boolean)
    fun fAdsKitEnableLogs(enableLogs: Boolean)
}
