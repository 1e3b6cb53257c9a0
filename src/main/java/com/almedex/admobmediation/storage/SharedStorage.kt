/*
 * Answers consent questions by checking one flag across four SharedPreferences files opened from
 * the app context. Each file is opened lazily on first access. Both queries test the files in V1
 * to V4 order with short-circuit OR, so later files are touched only when earlier ones don't
 * decide the answer. The V2 file is read under a different key than the others.
 */
package com.almedex.admobmediation.storage

import android.content.Context
import android.content.SharedPreferences

internal class SharedStorage(appContext: Context) : SharedStorageAPI {

    /**
     * Opened with MODE_PRIVATE only when a query first reaches this file.
     */
    private val commonV1SharedPreferences: SharedPreferences by lazy {
        appContext.getSharedPreferences(KEY_SHARED_STORAGE, Context.MODE_PRIVATE)
    }
    private val commonV2SharedPreferences: SharedPreferences by lazy {
        appContext.getSharedPreferences(KEY_SHARED_STORAGE_V2, Context.MODE_PRIVATE)
    }

    private val commonV3SharedPreferences: SharedPreferences by lazy {
        appContext.getSharedPreferences(KEY_SHARED_STORAGE_V3, Context.MODE_PRIVATE)
    }

    private val commonV4SharedPreferences: SharedPreferences by lazy {
        appContext.getSharedPreferences(KEY_SHARED_STORAGE_V4, Context.MODE_PRIVATE)
    }

    private fun containsOnDiskValueV1Storage(key: String): Boolean {
        return commonV1SharedPreferences.contains(key)
    }

    private fun containsOnDiskValueV2Storage(key: String): Boolean {
        return commonV2SharedPreferences.contains(key)
    }

    private fun containsOnDiskValueV3Storage(key: String): Boolean {
        return commonV3SharedPreferences.contains(key)
    }

    private fun containsOnDiskValueV4Storage(key: String): Boolean {
        return commonV4SharedPreferences.contains(key)

    }

    private fun readFromV1Storage(key: String): Boolean {
        return commonV1SharedPreferences.getBoolean(key, false)
    }

    private fun readFromV2Storage(key: String): Boolean {
        return commonV2SharedPreferences.getBoolean(key, false)
    }

    private fun readFromV3Storage(key: String): Boolean {
        return commonV3SharedPreferences.getBoolean(key, false)
    }

    private fun readFromV4Storage(key: String): Boolean {
        return commonV4SharedPreferences.getBoolean(key, false)

    }

    /**
     * True when the key is present in any file, whatever its value. For example, a stored false in
     * V1 alone makes this return true while isConsentGrantedByUser returns false.
     */
    override fun isAnyConsentExistsOnDisk(): Boolean {
        return containsOnDiskValueV1Storage(KEY_CONSENT_EXIST_STATE) ||
                containsOnDiskValueV2Storage(KEY_CONSENT_EXIST_GLOBAL_STATE_V2) ||
                containsOnDiskValueV3Storage(KEY_CONSENT_EXIST_STATE) ||
                containsOnDiskValueV4Storage(KEY_CONSENT_EXIST_STATE)
    }

    /**
     * A missing key reads as false, so the result is true only if some file stores true; true in
     * any one file wins over false in the others.
     */
    override fun isConsentGrantedByUser(): Boolean {
        return readFromV1Storage(KEY_CONSENT_EXIST_STATE) ||
                readFromV2Storage(KEY_CONSENT_EXIST_GLOBAL_STATE_V2) ||
                readFromV3Storage(KEY_CONSENT_EXIST_STATE) ||
                readFromV4Storage(KEY_CONSENT_EXIST_STATE)

    }
}

internal const val KEY_SHARED_STORAGE = "fads_storage"
private const val KEY_SHARED_STORAGE_V2 = "fadskit"
private const val KEY_SHARED_STORAGE_V3 = "fads_storage_v3"
private const val KEY_SHARED_STORAGE_V4 = "fads_storage_v4"
/**
 * The V2 file is checked under this key instead of KEY_CONSENT_EXIST_STATE.
 */
internal const val KEY_CONSENT_EXIST_GLOBAL_STATE_V2 = "fAdsKitSetGDPRisConsented"
private const val KEY_CONSENT_EXIST_STATE = "fads_grant_consent"
