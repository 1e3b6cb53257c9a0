/*
 * Holds per-ad state as a user id plus four independent flags (loading, ready, showing, rewarded),
 * each read and written through a plain getter and setter pair. No setter checks or synchronizes
 * anything, so callers alone keep the flags consistent, for example loading and ready may both be
 * true.
 */
package com.almedex.admobmediation

internal class AdState {
    private var userId: String = ""

    private var loading = false

    private var ready = false

    private var showing = false

    private var rewarded = false

    fun setUserId(mUserId: String) {
        userId = mUserId
    }

    fun getUserId(): String {
        return userId
    }

    /**
     * The argument named handled becomes the loading flag as is.
     */
    fun setLoading(handled: Boolean) {
        loading = handled
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun isReady(): Boolean {
        return ready
    }

    fun setShowing(showing: Boolean) {
        this.showing = showing
    }

    fun isShowing(): Boolean {
        return showing
    }

    fun setRewarded(rewarded: Boolean) {
        this.rewarded = rewarded
    }

    fun isRewarded(): Boolean {
        return rewarded
    }
}
