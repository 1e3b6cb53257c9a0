/*
 * Runs a block that yields a String, Boolean, Int or Float and wraps the value in the matching
 * result type. Each type has two inline forms: a plain block, and a block run on a given receiver.
 * Every form follows the same path: on success it wraps the value with success; if an Exception is
 * thrown, it reports it through recordException and then wraps it with failure.
 */
package com.unity3d.player

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Swallows any exception thrown while reporting, so a reporting problem never escapes from the
 * callers' catch branches.
 */
fun recordException(e: Exception) {
    try {
        FirebaseCrashlytics.getInstance().recordException(e)
    } catch (_: Exception) {
    }
}

/**
 * Only Exception subclasses are caught, so Errors still propagate. Because the function is inline,
 * a bare return inside block exits the caller's function, and no result is built.
 */
inline fun runStringCatching(block: () -> String): StringResult {
    return try {
        StringResult.success(block())
    } catch (e: Exception) {
        recordException(e)
        StringResult.failure(e)
    }
}

inline fun <T> runStringCatching(receiver: T, block: T.() -> String): StringResult {
    return try {
        StringResult.success(receiver.block())
    } catch (e: Exception) {
        recordException(e)
        StringResult.failure(e)
    }
}

inline fun runBooleanCatching(block: () -> Boolean): BooleanResult {
    return try {
        BooleanResult.success(block())
    } catch (e: Exception) {
        recordException(e)
        BooleanResult.failure(e)
    }
}

inline fun <T> runBooleanCatching(receiver: T, block: T.() -> Boolean): BooleanResult {
    return try {
        BooleanResult.success(receiver.block())
    } catch (e: Exception) {
        recordException(e)
        BooleanResult.failure(e)
    }
}

inline fun runIntegerCatching(block: () -> Int): IntegerResult {
    return try {
        IntegerResult.success(block())
    } catch (e: Exception) {
        recordException(e)
        IntegerResult.failure(e)
    }
}

inline fun <T> runIntegerCatching(receiver: T, block: T.() -> Int): IntegerResult {
    return try {
        IntegerResult.success(receiver.block())
    } catch (e: Exception) {
        recordException(e)
        IntegerResult.failure(e)
    }
}

inline fun runFloatCatching(block: () -> Float): FloatResult {
    return try {
        FloatResult.success(block())
    } catch (e: Exception) {
        recordException(e)
        FloatResult.failure(e)
    }
}

inline fun <T> runFloatCatching(receiver: T, block: T.() -> Float): FloatResult {
    return try {
        FloatResult.success(receiver.block())
    } catch (e: Exception) {
        recordException(e)
        FloatResult.failure(e)
    }
}
