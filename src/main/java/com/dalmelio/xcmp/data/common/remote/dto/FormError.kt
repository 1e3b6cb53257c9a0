/*
 * Pairs an error code, checked by lint against five constants, with a message. Data class equality
 * compares both fields.
 */
package com.dalmelio.xcmp.data.common.remote.dto

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

data class FormError(
    @ErrorCode
    val errorCode: Int,
    val message: String
) {

    /**
     * SOURCE retention means the annotation exists only for lint and tooling; at runtime errorCode
     * is a plain Int that could hold any value.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        ErrorCode.INTERNAL_ERROR,
        ErrorCode.INVALID_OPERATION,
        ErrorCode.INTERNET_ERROR,
        ErrorCode.TIME_OUT,
        ErrorCode.WEBVIEW_INTERNAL_ERROR
    )
    /**
     * The constants run from 1 to 5, so 0 and every other integer fall outside the allowed set.
     */
    annotation class ErrorCode {
        companion object {
            const val INTERNAL_ERROR = 1
            const val INTERNET_ERROR = 2
            const val INVALID_OPERATION = 3
            const val TIME_OUT = 4
            const val WEBVIEW_INTERNAL_ERROR = 5
        }
    }
}
