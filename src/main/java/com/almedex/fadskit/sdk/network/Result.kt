/*
 * The outcome handed to request callbacks: Success with data, Error with a message and optional
 * data, or ErrorMessage with text only.
 */
package com.almedex.fadskit.sdk.network

sealed class Result<out T : Any> {
    data class Success<out T : Any>(val data: T) : Result<T>()

    data class Error<out T : Any>(
        val exception: String,
        val data: T?
    ) : Result<T>()

    data class ErrorMessage(val exception: String) : Result<Nothing>()
}
