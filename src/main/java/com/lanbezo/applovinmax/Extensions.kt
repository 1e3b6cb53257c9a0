package com.lanbezo.applovinmax

/**
 * The [consumer] will be called only if the value is not `null`.
 * Meaning if multiple threads wants to check and use a variable, the
 * check + consumer will be omitted when the value is `null`.
 */
@Synchronized
fun <T> T?.acceptIfNotNull(consumer: ResultCallback) {
    // @Synchronized on a top-level function locks the file class. Calls from all threads run one
    // at a time, including the consumer.
    if (this != null) {
        consumer.onResult(this)
    }
}

/**
 * The [block]-result will be saved in a variable [T].
 * If the value which [block] gets is null then so is the result.
 *
 * This is a helper function to evade {@code if (null != ...)} checks.
 *
 * Example:
 * ```
 *     object.ifNotNull { prepareSomething() } ?: prepareSomethingElse()
 * ```
 */
fun <T, R> T?.ifNotNull(block: T.() -> R?): R? = this?.block()

/**
 * null, "" and "  " give false; "a" gives true.
 */
fun String?.isNonBlank(): Boolean = !isNullOrBlank() && !isNullOrEmpty()

fun String?.isNotBlank(): Boolean = !this.isNullOrBlank() && !this.isNullOrEmpty()

fun String?.orEmpty(): String = this ?: ""

fun Double.isValidThreshold(): Boolean = this >= 0.0
