/*
 * Holds immutable flags for an ad request and show, created only through Builder. Unset bidding
 * and contentUrlParams become false, while unset orientations stay null so getNetworkName adds no
 * bit for them.
 */
package usecase

class FAdsFlagsParams private constructor(
    val bidding: Boolean,
    val adType: String?,
    val contentUrlParams: Boolean,
    val requestIsLandscape: Boolean?,
    val showIsLandscape: Boolean?
) {
    class Builder(
        private var bidding: Boolean? = null,
        private var adType: String? = null,
        private var contentUrlParams: Boolean? = null,
        private var requestIsLandscape: Boolean? = null,
        private var showIsLandscape: Boolean? = null
    ) {
        fun setRequestIsLandscape(requestIsLandscape: Boolean?) = this.apply { this.requestIsLandscape = requestIsLandscape }
        fun setAdType(adType: String?) = this.apply { this.adType = adType }
        fun setBidding(bidding: Boolean) = this.apply { this.bidding = bidding }
        /**
         * Each build creates a new instance from the builder's current values, so one builder can
         * produce several results.
         */
        fun build(): FAdsFlagsParams =
            FAdsFlagsParams(bidding ?: false, adType, contentUrlParams ?: false, requestIsLandscape, showIsLandscape)

        fun setContentUrlParams(contentUrlParams: Boolean): Builder {
            this.contentUrlParams = contentUrlParams
            return this
        }

        /**
         * Equality and hashing cover the builder's nullable fields, so an unset value differs from
         * an explicit false; FAdsFlagsParams itself keeps identity equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Builder) return false

            if (bidding != other.bidding) return false
            if (adType != other.adType) return false
            if (contentUrlParams != other.contentUrlParams) return false
            if (requestIsLandscape != other.requestIsLandscape) return false
            return showIsLandscape == other.showIsLandscape
        }

        /**
         * Unlike setRequestIsLandscape, this takes a non-null Boolean, so the show orientation
         * cannot be set back to null through it.
         */
        fun setShowIsLandscape(showIsLandscape: Boolean) =
            this.apply {
                this.showIsLandscape = showIsLandscape
            }

        override fun hashCode(): Int {
            var result = bidding.hashCode()
            result = 31 * result + (adType?.hashCode() ?: 0)
            result = 31 * result + (contentUrlParams?.hashCode() ?: 0)
            result = 31 * result + (requestIsLandscape?.hashCode() ?: 0)
            result = 31 * result + (showIsLandscape?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Builder(isBidding=$bidding, adType=$adType, isContentUrlParams=$contentUrlParams, requestIsLandscape=$requestIsLandscape, showIsLandscape=$showIsLandscape)"
        }
    }
}
