/*
 * Declares Int codes for consent status: 0 through 11 for the named states and -1 for undefined.
 * Each code is distinct, so a status can be stored and compared as a plain Int.
 */
@file:JvmName("FAdsTCFConsentStateParserKt")

package com.almedex.fadscontroler.tcfconsent

const val KEY_TCF_STATUS_UNKNOWN = 0

const val KEY_TCF_STATUS_NOT_REQUIRED = 1

const val KEY_TCF_STATUS_REQUIRED = 2

const val KEY_TCF_STATUS_OBTAINED = 3

const val KEY_TCF_STATUS_TIMEOUT = 4

const val KEY_TCF_STATUS_CUSTOM_CHOICES = 5

const val KEY_TCF_STATUS_OBTAINED_ALL = 6

const val KEY_TCF_STATUS_REJECT_ALL = 7

const val KEY_TCF_STATUS_REJECT_ALL_PREFERENCE_CENTER = 8

const val KEY_TCF_STATUS_OBTAINED_ALL_PREFERENCE_CENTER = 9

const val KEY_TCF_STATUS_CUSTOM_CHOICES_PREFERENCE_CENTER = 10

const val KEY_TCF_STATUS_CUSTOM_VENDOR_CHOICES = 11

const val KEY_TCF_STATUS_UNDEFINED = -1
