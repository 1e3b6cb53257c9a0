/*
 * Holds one consent status for each of four consent categories: ad storage, ad user data, ad
 * personalization and analytics storage.
 */
package com.dalmelio.xcmp.data.state.gcm

data class GoogleConsentType(
    val adStorage: GCMConsentStatus,
    val adUserData: GCMConsentStatus,
    val adPersonalization: GCMConsentStatus,
    val analyticsStorage: GCMConsentStatus
)
