/*
 * Shared internal constants for the mediation controller: a negative sentinel, feature and group
 * keys, mediation type codes, config and provider strings, and a ready-state code.
 */
package com.almedex.fadscontroler

internal const val DEFAULT_NEGATIVE_VALUE = -1

internal const val KEY_IS_FEATURE_ENABLED = 1
internal const val KEY_AB_GROUP_NAME = "default"
internal const val MEDIATION_ROOT_TAG = "ads"

/**
 * Same code as MAX_MEDIATION.
 */
internal const val DEFAULT_MEDIATION = 3
internal const val FADS_KIT_MEDIATION = 2
internal const val MAX_MEDIATION = 3
internal const val ADMOB_MEDIATION = 4

internal const val MEDIATION_AD_CONFIG_KEY_SETTINGS = "settings"
internal const val MEDIATION_PROVIDER_MAX = "max"
internal const val MEDIATION_PROVIDER_CUSTOM = "custom"

internal const val READY_STATE_NOT_ENABLED = 2
