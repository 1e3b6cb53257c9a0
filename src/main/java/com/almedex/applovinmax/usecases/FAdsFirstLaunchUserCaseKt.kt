/*
 * Holds the storage key under which the first-launch timestamp is read and saved.
 */
package com.almedex.applovinmax.usecases

const val SP_FIRST_LAUNCH = "install_app_ts"
