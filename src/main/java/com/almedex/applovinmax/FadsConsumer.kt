package com.almedex.applovinmax

/** Generic object consumer */
fun interface FadsConsumer<T> {
    /** Performs this operation on the given object */
    fun accept(value: T)
}
