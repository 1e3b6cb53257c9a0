/*
 * Declares a fixed set of eight named loading states, including NONE.
 */
package com.almedex.fadskit.sdk.models

enum class LoadingState {
    LOADED,
    FAILED,
    EXPANDED,
    CLICKED,
    IPRESSION,
    NONE,
    BIDDING,
    TIMER_FAILED
}
