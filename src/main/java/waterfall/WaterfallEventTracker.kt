/*
 * Keeps an ordered log of ad event names and reports whether any request-delimited segment holds
 * an impression plus a play or show failure. addEvent appends each non-null name and prunes only
 * when a request arrives, and isComplete rescans the kept log on demand.
 */
package waterfall

import java.util.concurrent.CopyOnWriteArrayList

/**
 * State tracker for a waterfall that observes sequences of ads events.
 */
internal class WaterfallEventTracker(
    private val requestKey: String,
    private val impressionKey: String,
    private val failToPlayKey: String,
    private val failToShowKey: String
) {

    /** Maximum number of kept events and the request count at which recorded requests are dropped. */
    internal companion object {
        /**
         * Example: with 12 requests held, a 13th request removes every request marker before the
         * log is cut to its newest 13 events.
         */
        internal const val REQUIRED_SEQUENCES: Int = 13
    }

    private val events = CopyOnWriteArrayList<String>()

    fun addEvent(eventName: String?) {
        if (eventName == null) {
            return
        }

        events.add(eventName)
        if (eventName == requestKey) {
            recordAndTrim()
        }
    }

    private fun recordAndTrim() {
        // The count runs before trimming, so requests that are about to be trimmed still count
        // toward 13.
        removeRequestsBefore(countTrailingRequests())
        trimToLimit()
    }

    private fun removeRequestsBefore(limit: Int) {
        if (limit != REQUIRED_SEQUENCES) {
            return
        }

        val filteredEvents = events.filterNot { it == requestKey }

        events.clear()
        events.addAll(filteredEvents)
    }

    private fun trimToLimit() {
        while (events.size > REQUIRED_SEQUENCES) {
            events.removeAt(0)
        }
    }

    private fun countTrailingRequests(): Int {
        var count = 0
        // Walks from newest to oldest, counting request markers wherever they sit, not only
        // consecutive ones, and stops at 13.
        val iterator = events.listIterator(events.size)

        while (iterator.hasPrevious()) {
            if (iterator.previous() == requestKey) {
                count++

                if (count == REQUIRED_SEQUENCES) {
                    break
                }
            }
        }

        return count
    }

    private fun hasCompleteSequence(): Boolean {
        var hasImpression = false
        var hasFailurePlay = false
        var hasFailureShow = false

        // Examine all recorded events, resetting the flags on new request boundaries.
        for (event in events) {
            // Branches are tested in order, so an event equal to requestKey only acts as a
            // boundary, even when another key has the same value.
            when (event) {
                requestKey -> {
                    if (hasImpression && (hasFailurePlay || hasFailureShow)) {
                        return true
                    }
                    hasImpression = false
                    hasFailurePlay = false
                    hasFailureShow = false
                }
                impressionKey -> hasImpression = true
                failToPlayKey -> hasFailurePlay = true
                failToShowKey -> hasFailureShow = true
            }
        }

        // Judges the segment after the last request, or the whole log if there is none; for
        // example, [request, impression, failToShow] gives true.
        return hasImpression && (hasFailurePlay || hasFailureShow)
    }

    /**
     * Determines if the tracked events contain a full waterfall cycle.
     */
    fun isComplete(): Boolean = hasCompleteSequence()
}
