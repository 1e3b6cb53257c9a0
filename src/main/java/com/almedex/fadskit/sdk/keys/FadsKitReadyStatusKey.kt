/*
 * Ready-status codes numbered 0 to 5, each distinct, so no two statuses compare equal.
 */
package com.almedex.fadskit.sdk.keys

const val READY_STATE_LOADED = 0
const val READY_STATE_SOMETHING_PRESENTED = 1
const val READY_STATE_NOT_ENABLED = 2
const val READY_STATE_NOT_CACHED = 3
const val READY_STATE_SKIP_BY_DELAY = 4
const val READY_STATE_SKIP_BY_REWARDED_DELAY = 5
