/*
 * Holds a private log tag constant in its companion object and nothing else.
 */
package com.almedex.admobmediation.usecases

internal class CustomTimeoutInitLog {

    companion object {
        private const val logTag: String = "[FAdsCustomTimeoutInitUseCase]"
    }
}
