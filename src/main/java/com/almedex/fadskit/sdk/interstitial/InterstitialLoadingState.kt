package com.almedex.fadskit.sdk.interstitial

/**
 * Entries are declared in this order, so moving one changes its ordinal() and how it compares with
 * the others.
 */
enum class InterstitialLoadingState {
    FAILED, // фейлы при неудачном лоаде.
    TIMER_FAILED,
    CLICKED, // клик по рекламе.
    LOADED,
    DISMISSED,
    READY,
    SHOWN,
    DESTROYED,
    INVALIDATE,
    IMPRESSION, // показ рекламы.
    EXPIRED,
    NONE, // нулевое состояние.
    BIDDING
}
