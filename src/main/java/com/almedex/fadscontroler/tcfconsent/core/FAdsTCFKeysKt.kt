/*
 * Key names for stored IAB TCF values, a key for a duplicate copy of the TCF string, and a length
 * constant for purpose consents.
 */
package com.almedex.fadscontroler.tcfconsent.core

const val KEY_FADS_IABTCF_TCF_STRING = "IABTCF_TCString"
const val KEY_FADS_IABTCF_PURPOUSE_CONSENT = "IABTCF_PurposeConsents"
const val KEY_FADS_IABTCF_PURPOUSE_CONSENT_LENGTH = 11
const val KEY_FADS_DUPLICATE_IABTCF_TCF_STRING = "fads_duplicate_iabtcf_string"
