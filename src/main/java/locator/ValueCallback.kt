/*
 * Single-method callback that takes a value of type T; as a fun interface, it accepts a Kotlin
 * lambda.
 */
package locator

internal fun interface ValueCallback<T> {
    fun accept(value: T)
}
