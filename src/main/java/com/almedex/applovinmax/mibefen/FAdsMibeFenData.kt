/*
 * Carries one MibeFen blocked-ad report to FAdsAppHabrOnAdBlockedCallback. equals and hashCode are
 * overridden so that the two reason arrays compare by content rather than by reference.
 * analyzedResult is left out of both, so reports that differ only in that description are equal
 * and hash alike.
 */
package com.almedex.applovinmax.mibefen

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.adformat.AdFormat

data class FAdsMibeFenData(
    val data: Any?, // view of the blocked ad as reported by MibeFen
    val shouldLoadNewAd: Boolean?,
    val adUnitId: String?,
    val adFormat: AdFormat?,
    val reasons: Array<AdBlockReason>?,
    val reportReasons: Array<AdBlockReason>?,
    val analyzedResult: String?
) {
    // analyzedResult is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so only another FAdsMibeFenData can be equal.
        if (javaClass != other?.javaClass) return false

        other as FAdsMibeFenData

        if (data != other.data) return false
        if (shouldLoadNewAd != other.shouldLoadNewAd) return false
        if (adUnitId != other.adUnitId) return false
        if (adFormat != other.adFormat) return false
        // Both null counts as a match, exactly one null as a mismatch, and otherwise the arrays
        // are compared element by element.
        if (reasons != null) {
            if (other.reasons == null) return false
            if (!reasons.contentEquals(other.reasons)) return false
        } else if (other.reasons != null) return false
        // The nullable contentEquals treats two null arrays as equal, matching the explicit branch
        // above.
        if (!reportReasons.contentEquals(other.reportReasons)) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses a 31-multiplier fold in which null fields add 0. The arrays use contentHashCode, so
        // arrays with equal content hash the same, consistent with equals.
        var result = data?.hashCode() ?: 0
        result = 31 * result + (shouldLoadNewAd?.hashCode() ?: 0)
        result = 31 * result + (adUnitId?.hashCode() ?: 0)
        result = 31 * result + (adFormat?.hashCode() ?: 0)
        result = 31 * result + (reasons?.contentHashCode() ?: 0)
        result = 31 * result + reportReasons.contentHashCode()
        return result
    }
}
