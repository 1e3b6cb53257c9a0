/*
 * Reads boolean consent flags from four private SharedPreferences files. For each file it offers a
 * value getter and a key-presence check, as the ConsentStorage contract requires. No file is
 * opened at construction; each one opens on first access.
 */
package consent

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

internal class ConsentPreferences(appContext: Context) : ConsentStorage {

    init {
        lazy { PreferenceManager.getDefaultSharedPreferences(appContext) }
    }

    /**
     * Each by-lazy delegate opens its file once, on first use, and reuses that instance
     * afterwards. Kotlin's default lazy mode is synchronized, so concurrent first reads share one
     * instance.
     */
    private val storagePrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("fads_storage", Context.MODE_PRIVATE)
    }
    private val fadskitPrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("fadskit", Context.MODE_PRIVATE)
    }
    private val storageV3Prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("fads_storage_v3", Context.MODE_PRIVATE)
    }
    private val storageV4Prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("fads_storage_v4", Context.MODE_PRIVATE)
    }

    /**
     * A missing key reads as false, the same as a stored false. hasStorageKey is what tells the
     * two cases apart.
     */
    override fun getStorageFlag(key: String): Boolean =
        storagePrefs.getBoolean(key, false)

    override fun hasStorageKey(key: String): Boolean = storagePrefs.contains(key)

    override fun getFadskitFlag(key: String): Boolean =
        fadskitPrefs.getBoolean(key, false)

    override fun hasFadskitKey(key: String): Boolean = fadskitPrefs.contains(key)

    override fun getV3Flag(key: String): Boolean =
        storageV3Prefs.getBoolean(key, false)

    override fun hasV3Key(key: String): Boolean = storageV3Prefs.contains(key)

    override fun getV4Flag(key: String): Boolean =
        storageV4Prefs.getBoolean(key, false)

    override fun hasV4Key(key: String): Boolean = storageV4Prefs.contains(key)
}
