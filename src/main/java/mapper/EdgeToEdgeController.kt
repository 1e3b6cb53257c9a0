/*
 * Reads the "edgeToEdgeSupport" array from a params JSON object and stores the package names it
 * lists on the ads params. Each string entry that passes isValidPackage is trimmed, lowercased and
 * kept in array order; any other entry is logged and skipped. A null object or missing key stores
 * FAdsV4Packages.ironSourcePackages instead, and any exception while reading stores null.
 */
package mapper

import com.lanbezo.applovinmax.FAdsParams
import logging.DebugLog
import c.FAdsV4Packages
import org.json.JSONObject
import java.util.Locale

abstract class EdgeToEdgeController{
    companion object {
        fun applyEdgeToEdge(paramsObject: JSONObject?, adsParams: FAdsParams?) {
            try {
                // The safe call makes a null paramsObject compare as false, so it is handled the
                // same as a missing key.
                val edgeArray = if (paramsObject?.has("edgeToEdgeSupport") == true) {
                    paramsObject.getJSONArray("edgeToEdgeSupport")
                } else null

                if (edgeArray != null) {
                    val pkgList = ArrayList<String>()
                    for (i in 0 until edgeArray.length()) {
                        val item = edgeArray.get(i)
                        // Validation runs on the raw string, so an entry with surrounding spaces
                        // such as " com.foo " fails the regex and is skipped rather than trimmed.
                        if (item !is String || !isValidPackage(item)) {
                            DebugLog.writeLog("FAdsEdgeToEdgeController: Invalid or empty package %s", item)
                            continue
                        }
                        pkgList.add(item.trim().lowercase(Locale.ROOT))
                    }
                    adsParams?.edgeToEdgePackages = pkgList
                    // Returning here skips the default assignment, so a present but empty array
                    // stores an empty list, not the default packages.
                    return
                }
                DebugLog.writeLog("FAdsEdgeToEdgeController: edgeToEdgeSupport key missing or paramsJSONObject is null.")
                adsParams?.edgeToEdgePackages = FAdsV4Packages.ironSourcePackages
            } catch (e: Exception) {
                DebugLog.writeLog(
                    "FAdsEdgeToEdgeController: edgeToEdgeSupport error: %s", e.localizedMessage
                )
                adsParams?.edgeToEdgePackages = null
            }
        }

        fun isValidPackage(pkg: String): Boolean {
            if (pkg.isBlank()) return false
            // The pattern needs at least two dot-separated segments, each starting with a letter
            // followed by letters, digits or underscores: "com.example_1" matches, but "example"
            // and "com.1app" do not.
            val regex = Regex("^[a-zA-Z][a-zA-Z0-9_]*\\.[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)*$")
            return regex.matches(pkg)
        }
    }
}
