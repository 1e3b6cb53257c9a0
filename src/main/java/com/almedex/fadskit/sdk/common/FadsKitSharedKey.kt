/*
 * Declares two compile-time string constants usable from any file.
 */
package com.almedex.fadskit.sdk.common

const val KEY_SHARED_STORAGE = "fads_storage"

const val KEY_CONSENT_EXIST_V1_STATE = "fads_grant_consent"
