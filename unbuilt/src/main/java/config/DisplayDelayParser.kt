/*
 * Reads the interstitialPlacementsDisplayDelays array from a config JSON into PlacementDelay
 * records. Each record holds a from placement, a to placement and a delay converted from seconds
 * by secondsToMillis. A null root, or a root without that key, yields an empty list.
 */
package config

import com.almedex.applovinmax.runSafely
import com.almedex.applovinmax.secondsToMillis
import model.PlacementDelay
import org.json.JSONObject

class DisplayDelayParser {

    companion object {

        fun parseDisplayDelays(rootJson: JSONObject?): List<PlacementDelay> {
            val list = mutableListOf<PlacementDelay>()
            runSafely {
                if (rootJson != null && rootJson.has("interstitialPlacementsDisplayDelays")) {
                    val array = rootJson.getJSONArray("interstitialPlacementsDisplayDelays")
                    val size = array.length()
                    for (i in 0 until size) {
                        val item = array.getJSONObject(i)
                        // A missing from or to becomes an empty string. A missing delay becomes
                        // 0.0 seconds, while delay 1.5 is passed on to secondsToMillis as 1.5.
                        val fromPlacement = item.optString("from", "")
                        val toPlacement = item.optString("to", "")
                        val displayDelayMs = secondsToMillis(item.optDouble("delay", 0.0))
                        list.add(PlacementDelay(fromPlacement, toPlacement, displayDelayMs))
                    }
                }
            }
            return list
        }
    }
}
