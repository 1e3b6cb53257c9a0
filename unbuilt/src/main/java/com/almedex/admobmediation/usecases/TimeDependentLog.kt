package com.almedex.admobmediation.usecases

/**
 * Holds only a private tag, the same prefix DefaultDayCounter writes literally.
 */
internal class TimeDependentLog {
    companion object {
        private const val logTag: String = "[Time-dependent feature]"
    }
}
