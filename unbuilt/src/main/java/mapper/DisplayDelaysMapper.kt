/*
 * Turns the "interstitialPlacementsDisplayDelays" array of a params JSON into DisplayDelay entries
 * of from, to and a delay run through DelayConverter. mapDisplayDelays fills a fresh list inside
 * ThreadPoster.trySafety and always returns it, so an exception partway through yields the entries
 * parsed before it.
 */
package mapper

import com.lanbezo.applovinmax.DelayConverter
import com.lanbezo.applovinmax.ThreadPoster
import model.DisplayDelay
import org.json.JSONObject

abstract class DisplayDelaysMapper {
    companion object {
        fun mapDisplayDelays(paramsObject: JSONObject?): List<DisplayDelay> {
            val result = ArrayList<DisplayDelay>()
            ThreadPoster.trySafety({ parseDisplayDelays(paramsObject, result) })
            return result
        }

        private fun parseDisplayDelays(
            paramJSONObject: JSONObject?,
            result: ArrayList<DisplayDelay>,
        ) {
            paramJSONObject?.let {
                if (it.has("interstitialPlacementsDisplayDelays") ) {
                    // getJSONArray throws a JSONException when the key holds something other than
                    // an array, which leaves the result empty.
                    val placementsDelaysJSONArray = it.getJSONArray("interstitialPlacementsDisplayDelays")

                    for (index in 0 until placementsDelaysJSONArray.length()) {
                        val singleObject = placementsDelaysJSONArray.getJSONObject(index)

                        // Missing from or to values become empty strings, and a missing delay
                        // reaches the converter as 0.0.
                        val from = singleObject.optString("from", "")
                        val to = singleObject.optString("to", "")
                        val delay = DelayConverter.convert(
                            singleObject.optDouble("delay", 0.0)
                        )

                        result.add(
                            DisplayDelay(
                                from,
                                to,
                                delay
                            )
                        )
                    }
                }
            }
        }
    }
}
