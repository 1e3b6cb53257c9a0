package com.almedex.admobmediation

internal class FAdsPrecisionMapper private constructor() {

    companion object {
        /**
         * Same value as the "timeout" entry in toName.
         */
        const val TIMEOUT_CODE = 4

        /**
         * Codes outside 0..4 map to an empty string.
         */
        fun toName(code: Int): String = when (code) {
            0 -> "unknown"
            1 -> "estimated"
            2 -> "publisher_provided"
            3 -> "precise"
            4 -> "timeout"
            else -> ""
        }
    }
}
