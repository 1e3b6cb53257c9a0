/*
 * Preferences file name, key and stored values that extractConsentStatusFromDisk compares against
 * to choose status 6 or 5.
 */
@file:JvmName("FAdsTCFxCMPConsentStateParserKt")

package com.almedex.fadscontroler.tcfconsentxcmp

const val FADS_XCMP_TCF_KEY_STORAGE = "xCMP_internal"
const val FADS_XCMP_TCF_CONSENT_TYPE = "x_consent_type"
const val FADS_XCMP_TCF_CONSENT_TYPE_NONE = ""
const val FADS_XCMP_TCF_KEY_OBTAINED_ALL = "obtained-all"
const val FADS_XCMP_TCF_KEY_OBTAINED_CHOICES = "obtained-choices"
