/*
 * Holds immutable flag parameters built through a mutable builder, with bidding defaulting to
 * false.
 */
package com.almedex.applovinmax.usecases

class FlagsParams private constructor(
    val isBidding: Boolean
) {
    data class Builder(
        var isBidding: Boolean? = null
    ) {

        /**
         * An unset isBidding becomes false.
         */
        fun build() = FlagsParams(
            isBidding = isBidding ?: false
        )

        fun isBidding(bidding: Boolean) = apply { this.isBidding = bidding }
    }
}
