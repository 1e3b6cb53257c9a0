package com.dalmelio.xcmp.data.state.region

/**
 * Where the server placed the user (stored as XCMP_EEA: 0 outside the EEA, 1 inside).
 */
enum class UserRegionStatus(private val status: Int) {
    NON_EEA(0),
    EEA(1),
    UNKNOWN(2);

    fun toValue(): Int = status
}
