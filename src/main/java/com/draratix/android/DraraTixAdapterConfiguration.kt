/*
 * Holds process-wide adapter settings for the DraraTix SDK: a user ID whose changes are logged,
 * and a consent status. setHasUserConsent maps a nullable Boolean to that status and passes it to
 * DraraTix in the same call.
 */
package com.draratix.android

import android.util.Log
import androidx.annotation.Keep
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTix

@Keep
object DraraTixAdapterConfiguration {
    private const val TAG = "DraraTixConfiguration"

    var userId: String? = null
        set(value) {
            Log.d(TAG, "User ID set from $field to $value")
            field = value
        }

    /**
     * Starts as unknown and changes only through setHasUserConsent.
     */
    internal var consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN

    fun setHasUserConsent(hasUserConsent: Boolean?) {
        Log.d(TAG, "Consent value set to ${hasUserConsent}}")

        // Three-way mapping where null becomes unknown, not declined; for example, false stores
        // CONSENT_DECLINED and true stores CONSENT_GIVEN.
        consentStatus = when (hasUserConsent) {
            null -> ConsentStatus.CONSENT_STATUS_UNKNOWN
            true -> ConsentStatus.CONSENT_GIVEN
            false -> ConsentStatus.CONSENT_DECLINED
        }
        DraraTix.setConsentStatus(consentStatus)
    }
}
