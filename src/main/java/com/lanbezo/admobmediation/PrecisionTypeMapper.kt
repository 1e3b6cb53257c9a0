package com.lanbezo.admobmediation

internal class PrecisionTypeMapper private constructor() {

    companion object {
        /**
         * Matches the code that toName maps to "timeout".
         */
        const val TIMEOUT = 4

        // Maps a precision type code to its reporting name
        fun toName(precisionType: Int): String = when (precisionType) {
            0 -> "unknown"
            1 -> "estimated"
            2 -> "publisher_provided"
            3 -> "precise"
            4 -> "timeout"
            else -> ""
        }
    }
}
