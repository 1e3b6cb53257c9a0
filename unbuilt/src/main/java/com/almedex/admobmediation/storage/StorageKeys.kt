/*
 * Holds the preference file names and consent keys used for consent storage; only one file name
 * and one key are public.
 */
package com.almedex.admobmediation.storage

// Shared preferences file names
private const val v4Name = "fads_storage_v4"
private const val v3Name = "fads_storage_v3"
const val v1Name = "fads_storage"
private const val v2Name = "fadskit"

// Consent keys
private const val legacyKeyConsentGrant = "fads_grant_consent"
const val gdprConsentedKey = "fAdsKitSetGDPRisConsented"
