/*
 * JvmName fixes the Java facade class name; the constants name the four preference files and the
 * consent keys read from them.
 */
@file:JvmName("CmpStorageKt")

package com.almedex.applovinmax.cmp.data

internal const val KEY_SHARED_STORAGE: String = "fads_storage"

internal const val SHARED_STORAGE_V2: String  = "fadskit"

internal const val KEY_SHARED_STORAGE_v3: String = "fads_storage_v3"

internal const val KEY_SHARED_STORAGE_v4: String = "fads_storage_v4"

internal const val KEY_CONSENT_EXIST_STATE: String = "fads_grant_consent"

internal const val KEY_CONSENT_EXIST_GLOBAL_STATE_V2 = "fAdsKitSetGDPRisConsented"
