/*
 * Exposes the current Google consent settings as one `GoogleConsentType` value.
 */
package com.dalmelio.xcmp.domain.gcm

import com.dalmelio.xcmp.data.state.gcm.GoogleConsentType

interface GoogleConsentMode {
    fun getConsentType() : GoogleConsentType
}
