/*
 * Reads boolean consent flags from four named private preference files, each opened only on first
 * use. Every store has a read method that returns false for a missing key and a has method using
 * contains, so callers can tell an absent key from a stored false.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Data source for known consent flags in distinct preference stores.
 */
internal class PreferencesConsentStorage(appContext: Context) : ConsentStorage {

    private val defaultPrefs by lazy { createDefaultPrefs(appContext) }
    /**
     * Opening waits for the first read or has call on this store, so a store that is never queried
     * is never loaded by this instance.
     */
    private val fadsStoragePrefs by lazy { createFadsStoragePrefs(appContext) }
    private val fadskitPrefs by lazy { createFadskitPrefs(appContext) }
    private val prefsV3 by lazy { createPrefsV3(appContext) }
    private val prefsV4 by lazy { createPrefsV4(appContext) }

    override fun readStorageFlag(key: String): Boolean {
        // If the key holds a value of a non-boolean type, getBoolean throws ClassCastException
        // instead of returning the default.
        return fadsStoragePrefs.getBoolean(key, false)
    }

    override fun hasStorageKey(key: String): Boolean {
        return fadsStoragePrefs.contains(key)
    }

    override fun readFadskitFlag(key: String): Boolean {
        return fadskitPrefs.getBoolean(key, false)
    }

    override fun hasFadskitKey(key: String): Boolean {
        return fadskitPrefs.contains(key)
    }

    override fun readV3Flag(key: String): Boolean {
        return prefsV3.getBoolean(key, false)
    }

    override fun hasV3Key(key: String): Boolean {
        return prefsV3.contains(key)
    }

    override fun readV4Flag(key: String): Boolean {
        return prefsV4.getBoolean(key, false)
    }

    override fun hasV4Key(key: String): Boolean {
        return prefsV4.contains(key)
    }

    private companion object {
        private fun createDefaultPrefs(appContext: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(appContext)
        }

        private fun createFadsStoragePrefs(appContext: Context): SharedPreferences {
            // Only values stored under exactly this file name are seen, and MODE_PRIVATE keeps the
            // file to the calling app.
            return appContext.getSharedPreferences("fads_storage", Context.MODE_PRIVATE)
        }

        private fun createFadskitPrefs(appContext: Context): SharedPreferences {
            return appContext.getSharedPreferences("fadskit", Context.MODE_PRIVATE)
        }

        private fun createPrefsV3(appContext: Context): SharedPreferences {
            return appContext.getSharedPreferences("fads_storage_v3", Context.MODE_PRIVATE)
        }

        private fun createPrefsV4(appContext: Context): SharedPreferences {
            return appContext.getSharedPreferences("fads_storage_v4", Context.MODE_PRIVATE)
        }
    }
}
