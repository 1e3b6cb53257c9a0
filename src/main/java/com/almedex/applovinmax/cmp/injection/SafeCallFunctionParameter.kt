/*
 * Declares a single-method callback that receives one value of type T.
 */
package com.almedex.applovinmax.cmp.injection

interface SafeCallFunctionParameter<T>{
    fun run(parameter: T)
}
