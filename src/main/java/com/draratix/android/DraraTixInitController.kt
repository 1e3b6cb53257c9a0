package com.draratix.android

import android.content.Context
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixIf

/**
 * Starts the DraraTix SDK for the adapters, with the user id that manageUserIdWithUserID settles on
 * and the consent from DraraTixAdapterConfiguration. Once started, it starts again only for another
 * distributor or a changed user id.
 */
internal object DraraTixInitController {
    private var initializedDistributorId: String? = null

    fun initializeSDKWithDistributorId(
        context: Context,
        distributorId: String,
        ageRestrictedUser: Boolean,
        listener: DraraTixIf.DraraTixInitializationListener,
    ) {
        val userIdResult = manageUserIdWithUserID(context, DraraTixAdapterConfiguration.userId)
        if (distributorId == initializedDistributorId && !userIdResult.userIdChanged) {
            listener.initializationComplete()
            return
        }
        DraraTix.setConsentStatus(DraraTixAdapterConfiguration.consentStatus)
        DraraTix.initialize(context, distributorId, userIdResult.userId, ageRestrictedUser, object : DraraTixIf.DraraTixInitializationListener {
            override fun initializationComplete() {
                initializedDistributorId = distributorId
                listener.initializationComplete()
            }

            override fun initializationFailed() {
                initializedDistributorId = null
                listener.initializationFailed()
            }
        })
    }
}
