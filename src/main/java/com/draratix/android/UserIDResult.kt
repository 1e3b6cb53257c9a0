package com.draratix.android

/**
 * What manageUserIdWithUserID settled on: the user id to start the SDK with, whether it is new to
 * this device's store, and the one stored before it.
 */
internal data class UserIDResult(
    val userIdChanged: Boolean,
    val userId: String,
    val previousUserId: String? = null,
)
