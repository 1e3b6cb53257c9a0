/*
 * Holds a nullable string tagged with a Type, which is parsed into numbers on demand.
 */
package com.almedex.fadscontroler

data class TypedParams(val value: String?, val type: Type) {
    /**
     * Both converters return null rather than throwing when value is null or unparseable.
     */
    fun convertToDouble(): Double? {
        return try {
            this.value?.toDouble()
        } catch (e: NumberFormatException) {
            null
        }
    }

    fun convertToLong(): Long? {
        return try {
            this.value?.toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }
}
