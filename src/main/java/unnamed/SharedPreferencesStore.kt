/*
 * Implements typed read and write on an Android SharedPreferences that subclasses supply. Each
 * write method opens its own editor and commits it asynchronously with apply. Reads return fixed
 * sentinel defaults for missing keys. The bulk methods apply the editor even after an exception,
 * so entries added before the failure are still written.
 */
package unnamed

import android.content.SharedPreferences

abstract class SharedPreferencesStore : FailToShowUseCase {

    abstract val preferences: SharedPreferences

    override fun putValue(key: String, value: Any?) {
        val editor = preferences.edit()

        // Values of any other type, including null, are skipped, and the empty editor is still
        // applied.
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Double -> editor.putFloat(key, value.toFloat())
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> {}
        }
        editor.apply()
    }

    /**
     * Missing keys give -1 for numbers, false for Boolean, and for String null when
     * stringDefaultValue is true, otherwise "". Unmatched classes give null.
     */
    override fun getValue(key: String, clazz: Class<*>, stringDefaultValue: Boolean): Any? =
        when (clazz) {
            String::class.java ->
                preferences.getString(key, if (stringDefaultValue) null else "")
            Boolean::class.javaPrimitiveType ->
                preferences.getBoolean(key, false)
            Float::class.javaPrimitiveType ->
                preferences.getFloat(key, -1f)
            // Returns a Float, not a Double: after putValue(k, 2.5), reading with Double's class
            // gives 2.5f.
            Double::class.javaPrimitiveType ->
                preferences.getFloat(key, -1.0f)
            Int::class.javaPrimitiveType ->
                preferences.getInt(key, -1)
            Long::class.javaPrimitiveType ->
                preferences.getLong(key, -1L)
            else -> null
        }

    fun getStringSet(key: String): Set<String>? =
        preferences.getStringSet(key, setOf())

    fun putStringSet(key: String, stringSet: Set<String>) {
        val editor = preferences.edit()
        try {
            editor.putStringSet(key, stringSet)
            editor.apply()
        } catch (e: Throwable) {
            // Entries added before the exception are still committed.
            editor.apply()
            Logger.log("Writing stringSet to storage error: ${e.message}", true)
        }
    }

    fun putAll(list: Map<String, Any>) {
        val editor = preferences.edit()
        try {
            list.forEach { (key, value) ->
                when (value) {
                    is String -> {
                        editor.putString(key, value)
                        Logger.log("Writing to storage: [$key] $value", null)
                    }
                    is Boolean -> {
                        editor.putBoolean(key, value)
                        Logger.log("Writing to storage: [$key] $value", null)
                    }
                    is Number -> {
                        // Every Number is stored as an Int: 3.9 becomes 3. Types other than
                        // String, Boolean and Number are skipped.
                        editor.putInt(key, value.toInt())
                        Logger.log("Writing to storage: [$key] ${value.toInt()}", null)
                    }
                }
            }
            editor.apply()
        } catch (e: Throwable) {
            // Any keys already put before the exception are still written.
            editor.apply()
            Logger.log("Writing to storage error: ${e.message}", true)
        }
    }

    fun removeAll(setKeys: Set<String>) {
        val editor = preferences.edit()
        try {
            setKeys.forEach { key ->
                editor.remove(key)
            }
            editor.apply()
        } catch (e: Throwable) {
            // Keys removed before the exception are still dropped from storage.
            editor.apply()
            Logger.log("Removing list of values from the storage error: ${e.message}", true)
        }
    }
}
