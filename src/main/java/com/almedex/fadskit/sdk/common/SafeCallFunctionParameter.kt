/*
 * Action interface whose run method takes one value of type T and returns nothing.
 */
package com.almedex.fadskit.sdk.common

interface SafeCallFunctionParameter<T> {
    fun run(parameter: T)
}
