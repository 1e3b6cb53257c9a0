/*
 * Holds the inputs for encodeFlags. The private constructor leaves FlagsBuilder as the only way to
 * create one, and its build turns unset booleans into false while keeping null orientations.
 */
package f

class FlagsParams private constructor(
    val isBidding: Boolean,
    val adType: String?,
    val isContentUrlParams: Boolean,
    val requestIsLandscape: Boolean?,
    val showIsLandscape: Boolean?,
) {
    /**
     * isBidding has no setter and can only be given through this constructor; otherwise it becomes
     * false in build.
     */
    data class FlagsBuilder(
        private var isBidding: Boolean? = null,
        private var adType: String? = null,
        private var isContentUrlParams: Boolean? = null,
        private var requestIsLandscape: Boolean? = null,
        private var showIsLandscape: Boolean? = null,
    ) {

        fun setIsContentUrlParams(arg: Boolean): FlagsBuilder {
            isContentUrlParams = arg
            return this
        }

        fun setRequestIsLandscape(arg: Boolean?): FlagsBuilder {
            requestIsLandscape = arg
            return this
        }

        fun setAdType(arg: String?): FlagsBuilder {
            adType = arg
            return this
        }

        fun setShowIsLandscape(arg: Boolean): FlagsBuilder {
            showIsLandscape = arg
            return this
        }

        fun build() : FlagsParams = FlagsParams(
            isBidding = isBidding ?: false,
            adType = adType,
            isContentUrlParams = isContentUrlParams ?: false,
            requestIsLandscape = requestIsLandscape,
            showIsLandscape = showIsLandscape,
        )

        /**
         * Replaces the data class string form, printing the name as "Builder".
         */
        override fun toString(): String =
            "Builder(isBidding=$isBidding, adType=$adType, isContentUrlParams=$isContentUrlParams, " +
                "requestIsLandscape=$requestIsLandscape, showIsLandscape=$showIsLandscape)"
    }
}
