/*
 * Reports GDP consent by reading a boolean from four separate SharedPreferences files, each opened
 * lazily on first access. isConsentGranted is true if any file holds true under its key.
 * hasConsentRecord is true if any file has the key at all, whatever its value.
 */
package e

import android.content.Context
import android.content.SharedPreferences

internal class ConsentPreferences(
    appContext: Context,
) : sdk.ConsentState {

    /**
     * Each file is opened only when a check reaches it, so a store is never opened if an earlier
     * store has already settled the answer.
     */
    private val prefsV1: Lazy<SharedPreferences> = lazy { createStoragePrefs(appContext) }
    private val prefsKit: Lazy<SharedPreferences> = lazy { createFadsKitPrefs(appContext) }
    private val prefsV3: Lazy<SharedPreferences> = lazy { createStorageV3Prefs(appContext) }
    private val prefsV4: Lazy<SharedPreferences> = lazy { createStorageV4Prefs(appContext) }

    /**
     * The stores are checked in order V1, kit, V3, V4, and the check stops at the first true. A
     * missing key reads as false, and the kit store uses its own key name.
     */
    override fun isConsentGranted(): Boolean {
        return readBoolV1("fads_grant_consent")
                || readBoolKit("fAdsKitSetGDPRisConsented")
                || readBoolV3("fads_grant_consent")
                || readBoolV4("fads_grant_consent")
    }

    /**
     * A stored false still counts as a record here, so this can be true while isConsentGranted is
     * false.
     */
    override fun hasConsentRecord(): Boolean {
        return containsV1("fads_grant_consent")
                || containsKit("fAdsKitSetGDPRisConsented")
                || containsV3("fads_grant_consent")
                || containsV4("fads_grant_consent")
    }

    private fun readBoolV1(key: String): Boolean {
        return prefsV1.value.getBoolean(key, false)
    }

    private fun readBoolV3(key: String): Boolean {
        return prefsV3.value.getBoolean(key, false)
    }

    private fun readBoolV4(key: String): Boolean {
        return prefsV4.value.getBoolean(key, false)
    }

    private fun readBoolKit(key: String): Boolean {
        return prefsKit.value.getBoolean(key, false)
    }

    private fun containsV1(key: String): Boolean {
        return prefsV1.value.contains(key)
    }

    private fun containsV3(key: String): Boolean {
        return prefsV3.value.contains(key)
    }

    private fun containsV4(key: String): Boolean {
        return prefsV4.value.contains(key)
    }

    private fun containsKit(key: String): Boolean {
        return prefsKit.value.contains(key)
    }

    companion object {
        /**
         * MODE_PRIVATE keeps each file readable only by this app.
         */
        private fun createStoragePrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("fads_storage", Context.MODE_PRIVATE)
        }

        private fun createStorageV3Prefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("fads_storage_v3", Context.MODE_PRIVATE)
        }

        private fun createStorageV4Prefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("fads_storage_v4", Context.MODE_PRIVATE)
        }

        private fun createFadsKitPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("fadskit", Context.MODE_PRIVATE)
        }
    }
}
