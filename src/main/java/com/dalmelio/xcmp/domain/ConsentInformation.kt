/*
 * Declares the consent API that callers query for state and use to run a two-step asynchronous
 * flow. `requestConsentInfo` comes first and `requestConsentFormContent` second, and each reports
 * through a success callback or a `FormError` failure callback. The synchronous getters then
 * expose status, user id, Google consent mode and region.
 */
package com.dalmelio.xcmp.domain

import android.app.Activity
import com.dalmelio.xcmp.data.ConsentRequestParameters
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.domain.gcm.GoogleConsentMode
import com.dalmelio.xcmp.domain.region.UserRegion

interface ConsentInformation {
    /**
     * Groups the integer status codes 0 to 3. Because of SOURCE retention the annotation does not
     * exist at runtime, and only the `Int` constants remain.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ConsentStatus {
        companion object {
            const val UNKNOWN = 0
            const val NOT_REQUIRED = 1
            const val REQUIRED = 2
            const val OBTAINED = 3
        }
    }

    fun isCanRequestAds(): Boolean

    fun isConsentFormAvailable(): Boolean

    fun consentStatus(): Int

    fun extendedConsentStatus(): Int

    fun cmpUserId(): String

    fun reset()

    fun googleConsentMode(): GoogleConsentMode

    fun userRegion(): UserRegion

    fun requestConsentInfo(
        activity: Activity,
        parameters: ConsentRequestParameters?,
        onConsentInfoUpdateSuccessListener: () -> Unit,
        onConsentInfoUpdateFailureListener: (FormError) -> Unit
    )

    fun requestConsentFormContent(
        activity: Activity,
        consentFormLoadSuccessListener: () -> Unit,
        consentFormLoadFailureListener: (FormError) -> Unit
    )
}
