/*
 * Builds a user.ext.eids request map from external user IDs, skipping null entries and any entry
 * whose source appears in a JSON-array block list. Both inputs come from injected sources that are
 * read on each call. build() returns an empty map when there is nothing to forward or when JSON
 * serialisation fails. Otherwise it returns the map and records a metric with the forwarded count.
 */
package com.amazon.device.ads

import androidx.annotation.VisibleForTesting
import com.amazon.aps.ads.common.ApsExternalUserId
import com.amazon.aps.shared.APSAnalytics
import com.amazon.aps.shared.ApsMetrics
import com.amazon.aps.shared.analytics.APSEventSeverity
import com.amazon.aps.shared.analytics.APSEventType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApsExternalUserIdPayload(
    private val externalIdsSource: ExternalIdsSource,
    private val blockListSource: BlockListSource
) {

    interface ExternalIdsSource {
        fun get(): List<ApsExternalUserId?>?
    }

    interface BlockListSource {
        fun getRawBlockList(): String?
    }

    fun build(): Map<String, Any> {
        val externalUserIds: List<ApsExternalUserId?> = externalIdsSource.get() ?: return emptyMap()
        if (externalUserIds.isEmpty()) {
            return emptyMap()
        }
        return try {
            val eidsJsonArray = JSONArray()
            for (externalUserId in externalUserIds) {
                // isBlocked fetches and parses the block list again for every entry.
                if (externalUserId != null && !isBlocked(externalUserId.source)) {
                    eidsJsonArray.put(externalUserId.toJson())
                }
            }

            // If every entry was null or blocked, no payload is produced rather than an empty eids
            // array.
            if (eidsJsonArray.length() == 0) {
                return emptyMap()
            }

            val eidsWrapper = JSONObject()
            eidsWrapper.put("eids", eidsJsonArray)

            val user = JSONObject()
            user.put("ext", eidsWrapper)

            // The metric value is the count as a string; for example, two forwarded IDs send "2".
            ApsMetrics.customEvent(METRIC_FORWARDED_EVENT, eidsJsonArray.length().toString(), null)

            mapOf("user" to user)
        } catch (e: JSONException) {
            APSAnalytics.logEvent(
                APSEventSeverity.ERROR,
                APSEventType.EXCEPTION,
                ERROR_BUILD_PAYLOAD,
                e
            )
            emptyMap()
        }
    }

    @VisibleForTesting
    internal fun isBlocked(source: String?): Boolean {
        // A null source, a missing block list or an unparsable block list all count as not
        // blocked. Matching is exact string equality, so a raw list ["a","b"] blocks source "b"
        // but not "B".
        if (source == null) return false
        val raw = blockListSource.getRawBlockList() ?: return false
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).any { arr.optString(it) == source }
        } catch (e: JSONException) {
            false
        }
    }

    companion object {
        private const val METRIC_FORWARDED_EVENT = "ForwardedUserExternalIdEvent"
        private const val ERROR_BUILD_PAYLOAD = "Failed to build external user IDs payload"
    }
}
