/*
 * Top-level constants shared across the package; JvmName sets the Java facade class name to
 * FadsApplovinNetworkKt.
 */
@file:JvmName("FadsApplovinNetworkKt")

package com.almedex.applovinmax

const val TAG_PROTECTION_SELECTIVE_INIT = "[Protection of selective init]: "
const val MEDIATION_PROVIDER = "max"
const val MEDIATION_PROVIDER_CMP = "custom"
/**
 * The multiplier convertToCPM uses to turn per-impression revenue into CPM.
 */
const val MEDIATION_CPM_VALUE = 1000
const val MEDIATION_DEBUGGER_PAUSE = 20000
const val MEDIATION_INIT_PAUSE_IN_CASE_TOO_LONG_THIRD_PARTY_SDK_INIT = 3000L
const val AD_NETWORK_NAME_DIRECTSOLD = "APPLOVIN_DIRECTSOLD"
const val SECOND_WF_DIRECTSOLD_NAME = "APPLOVIN_DIRECTSOLD"
const val DEFAULT_DOUBLE_REVENUE_EMPTY = 0.0
const val DEFAULT_DOUBLE_REVENUE_ERROR_VALUE = -1.0
const val DEFAULT_STRING_REVENUE_EMPTY = "0"
