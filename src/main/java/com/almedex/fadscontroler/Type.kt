/*
 * Lists the value kinds a parameter can carry, each with an integer code.
 */
package com.almedex.fadscontroler

enum class Type(private val type: Int) {
    STRING(1), DOUBLE(2), LONG(3);

    fun value(): Int {
        return type
    }
}
