/*
 * Turns a failed MAX ad load into an "ad_sdk_data" analytics event that lists each mediated
 * network's error, but only while a feature flag is on. onAdLoadFailed checks the flag, and the
 * companion builder then reads the error's waterfall responses and builds a name-sorted list of
 * name, code and message entries. That list is compared with the one stored for the same ad unit
 * in lastErrors. Only a changed list is stored and then sent through the listener, with parameters
 * from buildEventParams and joinErrors.
 */
package events

import com.applovin.mediation.MaxError
import com.almedex.applovinmax.mappers.NetworkParamValueMapper
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsConfigUtils.maxStringLength
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.trySafetyWithMessage
import features.Feature
import features.FeatureChecker
import logging.Logger

/**
 * Класс для отправки событий об ошибках загрузки max аналитикой FAds.
 */
class AdLoadFailureInfo(
    private val listener: FAdsApplovinMaxListener?,
    private val featureFlagProvider: FeatureChecker
) {

    /**
     * Maps each ad unit to the sorted error list it last reported; the shown code only replaces
     * entries and never removes them.
     */
    private var lastErrors: HashMap<String, List<AdLoadNetworkError>> = hashMapOf()

    fun onAdLoadFailed(adUnit: String, error: MaxError) {
        if (isEnabled()) {
            sendFailureInfoAsync(adUnit, error)
        }
    }

    private fun isEnabled() = featureFlagProvider.isEnabled(Feature.IS_EVENT_ADLOAD_FAILURE_INFO)

    /**
     * Calls buildAndSendFailureInfo directly on the calling thread, wrapped in
     * trySafetyWithMessage with a TAG-prefixed message.
     */
    private fun sendFailureInfoAsync(adUnit: String, error: MaxError) {
        trySafetyWithMessage({
            buildAndSendFailureInfo(
                error,
                this,
                adUnit
            )
        }, "$TAG prepare and send event error. Reason: ")
    }

    /**
     * Entries are joined without escaping, so two entries ("A", 204, "No fill") and ("B", -1,
     * "timeout") give "A:204:No fill|B:-1:timeout".
     */
    private fun joinErrors(list: List<AdLoadNetworkError>): String {
        return list.joinToString("|") { "${it.name}:${it.errorCode}:${it.errorMessage}" }
    }

    private fun buildEventParams(adUnit: String, list: List<AdLoadNetworkError>): HashMap<String, String> {
        val errorsLine = joinErrors(list)
        val params = hashMapOf<String, String>()
        // A joined line of 2.5 times maxStringLength becomes errors_info_part1 and
        // errors_info_part2 at full length, plus errors_info_part3 at half length, and no
        // errors_info key is set.
        if (errorsLine.length <= maxStringLength) {
            params["errors_info"] = errorsLine
        } else {
            // Too long lines are split into numbered parts.
            errorsLine.chunkedSequence(maxStringLength).forEachIndexed { index, part ->
                params["errors_info_part${index + 1}"] = part
            }
        }

        // Mediation keys go in before "event" and "adUnit", so those two values win over any
        // same-named key that putMediation adds.
        FAdsConfigUtils.putMediation(params)

        params["event"] = "ad_load_failure_info"
        params["adUnit"] = adUnit

        return params
    }

    /**
     * Returns null for an ad unit that has never reported, so its first non-empty error list
     * always counts as new.
     */
    fun getLastErrors(adUnit: String): List<AdLoadNetworkError>? = lastErrors[adUnit]

    private fun setLastErrors(adUnit: String, list: List<AdLoadNetworkError>) {
        lastErrors[adUnit] = list
    }

    companion object {
        // Sends the event only when the errors differ from the last ones sent for this ad unit.
        private fun buildAndSendFailureInfo(error: MaxError, failureInfo: AdLoadFailureInfo, adUnit: String) {
            // A set, so responses with equal name, code and message collapse into one entry
            // through AdLoadNetworkError's equals and hashCode.
            val networkErrorInfos = hashSetOf<AdLoadNetworkError>()
            error.waterfall?.networkResponses
                ?.let { networkResponseInfos ->
                    if (networkResponseInfos.isEmpty()) {
                        Logger.printLog("$TAG networkResponseInfos is empty")
                        // Returning Unit rather than null keeps the elvis branch below from also
                        // logging "is null" for an empty list.
                        return@let Unit
                    }

                    networkResponseInfos.forEach { info ->
                        val mediationTag = info.mediatedNetwork.name.ifEmpty {
                            info.mediatedNetwork.adapterClassName.substringAfterLast('.')
                        }

                        // Messages longer than 300 characters keep only their first 300.
                        val errorMessage = if (info.error.mediatedNetworkErrorMessage.length > 300)
                            info.error.mediatedNetworkErrorMessage.substring(0, 300)
                        else
                            info.error.mediatedNetworkErrorMessage

                        networkErrorInfos.add(
                            AdLoadNetworkError(
                                name = NetworkParamValueMapper.remapNetworkParamValue(mediationTag),
                                errorMessage = errorMessage,
                                errorCode = info.error.mediatedNetworkErrorCode
                            )
                        )
                    }

                    // Sorting by name makes the comparison below independent of the set's
                    // iteration order.
                    val sortedNetworkErrorInfos = networkErrorInfos.sortedBy { it.name }

                    // List equality compares element by element with AdLoadNetworkError.equals.
                    if (sortedNetworkErrorInfos != failureInfo.getLastErrors(adUnit)) {
                        // The list is stored before sending, so with a null listener it still
                        // counts as reported and later identical failures are skipped.
                        failureInfo.setLastErrors(adUnit, sortedNetworkErrorInfos)

                        Logger.printLog(buildString {
                            append(TAG)
                            append(" Final joined line: ")
                            append(failureInfo.joinErrors(sortedNetworkErrorInfos))
                        })

                        failureInfo.listener?.FAdsEvent(
                            "ad_sdk_data",
                            failureInfo.buildEventParams(adUnit, sortedNetworkErrorInfos),
                            FAdsEventPriority.DEFAULT.value
                        )
                    } else {
                        Logger.printLog("$TAG Find only old errors")
                    }
                } ?: Logger.printLog("$TAG networkResponseInfos is null")
        }

        private const val TAG = "[AdLoadFailureInfo]"
    }
}
