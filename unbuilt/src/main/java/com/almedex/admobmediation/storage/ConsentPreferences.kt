/*
 * Answers consent questions by checking four SharedPreferences files in a fixed order (legacy,
 * kit, v3, v4), each opened lazily on first read. isConsentGiven is true when any file holds a
 * true flag, and hasStoredConsent is true when any file holds the key at all, whatever its value.
 */
package com.almedex.admobmediation.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads consent flags from all known storages. Consent is considered given if the flag is set
 * in any storage.
 */
internal class ConsentPreferences(appContext: Context) : ConsentReader {

    /**
     * Each file is opened only when a check first reaches it; because the || chains short-circuit,
     * a later file may never be opened if an earlier one already answers true.
     */
    private val legacyPrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            "fads_storage",
            Context.MODE_PRIVATE
        )
    }

    private val kitPrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            "fadskit",
            Context.MODE_PRIVATE
        )
    }

    private val prefsV3: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            "fads_storage_v3",
            Context.MODE_PRIVATE
        )
    }

    private val prefsV4: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            "fads_storage_v4",
            Context.MODE_PRIVATE
        )
    }


    /**
     * For example, legacy storing false and v4 storing true gives true, since a stored false only
     * means that one file did not grant consent.
     */
    override fun isConsentGiven(): Boolean =
        legacyGrantFlag() ||
                fadsKitGrantFlag() ||
                v3GrantFlag() ||
                v4GrantFlag()

    override fun hasStoredConsent(): Boolean =
        legacyContains("fads_grant_consent") ||
                kitContains("fAdsKitSetGDPRisConsented") ||
                v3Contains("fads_grant_consent") ||
                v4Contains("fads_grant_consent")

    private fun legacyGrantFlag(): Boolean = legacyPrefs.getBoolean("fads_grant_consent", false)
    private fun fadsKitGrantFlag(): Boolean = kitPrefs.getBoolean("fAdsKitSetGDPRisConsented", false)
    private fun v3GrantFlag(): Boolean = prefsV3.getBoolean("fads_grant_consent", false)
    private fun v4GrantFlag(): Boolean = prefsV4.getBoolean("fads_grant_consent", false)

    private fun legacyContains(key: String): Boolean = legacyPrefs.contains(key)
    private fun kitContains(key: String): Boolean = kitPrefs.contains(key)
    private fun v3Contains(key: String): Boolean = prefsV3.contains(key)
    private fun v4Contains(key: String): Boolean = prefsV4.contains(key)
}
