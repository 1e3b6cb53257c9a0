/*
 * Shared string constants: a config-id key with its default and cached values, plus three
 * consent-state labels.
 */
@file:JvmName("FAdsProxyConstantsKt")

package com.almedex.fadscontroler

const val CONFIG_ID_KEY = "configIdInternal"
const val CONFIG_ID_VALUE_DEFAULT = "defaultInternal"
const val CONFIG_ID_VALUE_CACHED = "cached"
const val CONSENT_STATE_UNKNOWN = "unknown"
const val CONSENT_STATE_GRANTED = "granted"
const val CONSENT_STATE_NOT_GRANTED = "notGranted"
