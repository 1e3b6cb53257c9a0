/*
 * Holds a parameter's raw string with its Type tag. The numeric views parse on each call and
 * return null for a null or unparsable value; for example, asLong on "3.5" gives null.
 */
package com.lanbezo.fadscontroler

import com.almedex.fadscontroler.Type

class TypedParams(
    val value: String?,
    val type: Type
) {
    fun asDouble(): Double? {
        return try {
            value?.toDouble()
        } catch (e: NumberFormatException) {
            null
        }
    }
    fun asLong() : Long? {
        return try {
            value?.toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * Equality and the hash both use value and type, so equal instances share a hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypedParams) return false

        if (value != other.value) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = value?.hashCode() ?: 0
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "TypedParams(value=$value, type=$type)"
    }
}
