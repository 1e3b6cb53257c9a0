/*
 * Reads the "edgeToEdgeSupport" array from the config JSON and stores the accepted package names
 * as banner bidder names in `FAdsParams`. A null object or a missing key stores the
 * `FAdsV4Packages.ironSourcePackages` list. Any exception stores null. Otherwise the filtered,
 * lowercased list is stored, and it may be empty.
 */
package c

import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import org.json.JSONArray
import org.json.JSONObject

internal class EdgeToEdgeParser {
    companion object {
        fun parseSupportedPackages(paramsJSONObject: JSONObject?, adsParams: FAdsParams?) {
            try {
                val array: JSONArray? = if (paramsJSONObject != null &&
                    paramsJSONObject.has("edgeToEdgeSupport")
                ) {
                    // If the value is not an array, `getJSONArray` throws, and the catch block
                    // then stores null.
                    paramsJSONObject.getJSONArray("edgeToEdgeSupport")
                } else {
                    null
                }

                if (array == null) {
                    FAdsUtils.logIfDebug("FAdsEdgeToEdgeController: edgeToEdgeSupport key missing or paramsJSONObject is null.")

                    // Fallback
                    adsParams?.setBannerBidderNames(FAdsV4Packages.ironSourcePackages)
                    return
                }

                val packageList = mutableListOf<String>()
                for (i in 0 until array.length()) {
                    val pkgRaw = array.get(i)
                    // Entries that are not strings are rejected. For example, "com.example.app" is
                    // kept, while "app" (no dot) and "1com.x" (leading digit) are dropped.
                    if (pkgRaw is String && isValidPackageName(pkgRaw)) {
                        packageList.add(pkgRaw.trim().lowercase())
                    } else {
                        FAdsUtils.logIfDebug("FAdsEdgeToEdgeController: Invalid or empty package $pkgRaw")
                    }
                }

                // When every entry is rejected an empty list is stored, which is distinct from the
                // null stored on errors.
                adsParams?.setBannerBidderNames(ArrayList(packageList))
            } catch (e: Exception) {
                FAdsUtils.logIfDebug("FAdsEdgeToEdgeController: edgeToEdgeSupport error: ${e.localizedMessage}")
                adsParams?.setBannerBidderNames(null)
            }
        }

        private fun isValidPackageName(pkg: String): Boolean {
            if (pkg.isBlank()) return false
            // The pattern needs at least two dot-separated segments, each starting with a letter
            // and containing only letters, digits or underscores.
            val packageNameRegex = Regex(
                "^[a-zA-Z][a-zA-Z0-9_]*\\.[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)*$"
            )
            return packageNameRegex.matches(pkg)
        }
    }
}
