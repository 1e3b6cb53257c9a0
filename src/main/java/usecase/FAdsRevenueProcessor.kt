package usecase

/**
 * Processor of analytics.
 */
internal interface FAdsRevenueProcessor {
    /**
     * Collect ad revenue event.
     */
    fun onRevenue(revenue: String?)
}
