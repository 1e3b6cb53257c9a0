/*
 * Persists SDK state for the host app: typed key/value pairs go to a private preferences file, one
 * extra string writer targets the app's default preferences, and a JSON config is kept as a
 * private file. writeToFile stores the config as compact JSON, and getDefaultConfig reads that
 * file back, falling back to a bundled asset of the same name until a write has succeeded. Private
 * helpers XOR bytes with a repeating key and wrap the result in Base64; decodeString uses the
 * package name as that key. Failures in file access, version lookup and coding are logged and
 * turned into empty strings, false or null instead of being thrown.
 */
package com.almedex.fadskit.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Base64
import androidx.preference.PreferenceManager
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages.*
import com.almedex.fadskit.sdk.network.JsonManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONObject

/**
 * Used both as the internal file name and as the asset name, so a written config shadows the
 * bundled one.
 */
private const val FILE_NAME = "FAdsKitConfig"
private const val SHARED_PREF_NAME = "fadskit"
private const val KEY_UUID = "key_uuid"

class SystemStorageImpl(private val appContext: Context, private val jsonManager: JsonManager) :
    SystemStorage {

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Lazy, so the default preferences are only opened if storeCommonString is called; none of the
     * getters read from them.
     */
    private val commonSharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(appContext)
    }

    /**
     * Reverses encode: Base64-decodes the text, then XORs with the key bytes. If Base64 decoding
     * fails, the bytes stay empty and the result is an empty string.
     */
    private fun decode(dataText: String, key: String): String {
        var dataTextBytes: ByteArray
        try {
            val charset = Charset.forName("UTF-8")
            dataTextBytes = dataText.toByteArray(charset)
        } catch (e: Exception) {
            LogManager.log(READ_CONFIG_DECODE_ERROR.text, (e.localizedMessage ?: ""))
            dataTextBytes = dataText.toByteArray(Charsets.UTF_8)
        }

        var decodeBytes = ByteArray(0)
        try {
            decodeBytes = Base64.decode(dataTextBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            LogManager.log(READ_CONFIG_DECODE_ERROR.text, (e.localizedMessage ?: ""))
        }

        return try {
            LogManager.log(READ_CONFIG_DECODE_OK.text)
            // An empty key makes the modulo in xorWithKey throw ArithmeticException for non-empty
            // data, which the catch below turns into "".
            val keyBytes = key.toByteArray(Charsets.UTF_8)

            decodeBytes?.let {
                val dataBytes = xorWithKey(it, keyBytes)
                String(dataBytes, Charsets.UTF_8)
            } ?: ""
        } catch (e: Exception) {
            LogManager.log(READ_CONFIG_DECODE_ERROR.text, (e.localizedMessage ?: ""))
            ""
        }
    }

    /**
     * Uses the app's package name as the XOR key, so text encoded under another package name
     * decodes to different bytes.
     */
    private fun decodeString(inputData: String): String {
        return try {
            LogManager.log(DECODE_STRING_OK.text, inputData)
            decode(inputData, appContext.packageName)
        } catch (e: Exception) {
            LogManager.log(DECODE_STRING_ERROR.text)
            ""
        }
    }

    /**
     * XOR first, then Base64, the mirror order of decode; Base64.DEFAULT wraps long output with
     * line breaks, which decode's DEFAULT flag accepts.
     */
    private fun encode(dataText: String, key: String): String {
        return try {
            val dataTextBytes = try {
                val charset = Charset.forName("UTF-8")
                dataText.toByteArray(charset)
            } catch (e: UnsupportedEncodingException) {
                null
            }

            val encodedBytes = xorWithKey(dataTextBytes ?: dataText.toByteArray(), key.toByteArray())
            String(Base64.encode(encodedBytes, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            LogManager.log(ENCODE_CONFIG_ERROR.text, (e.localizedMessage ?: ""))
            ""
        }
    }

    // XORs each byte with the key, repeating the key over the data
    private fun xorWithKey(a: ByteArray, key: ByteArray): ByteArray {
        // The output has the data's length, not the key's; with a 3-byte key, index 4 uses key[4 %
        // 3] = key[1].
        val out = ByteArray(a.size)
        for (i in a.indices) {
            out[i] = (a[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        return out
    }

    override fun appVersion(): String {
        return try {
            // Returns "" both when the package is not found and when it has no versionName.
            val pInfo: PackageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            pInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            LogManager.log(GET_APPLICATION_BUILD_APP_VERSION_ERROR.text, (e.localizedMessage ?: ""))
            ""
        }
    }

    override fun checkIsKeyExist(key: String): Boolean {
        return prefs.contains(key)
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * Covers only the private SDK preferences, not values written by storeCommonString.
     */
    override fun getAll(): Map<String, *>? {
        return prefs.all
    }

    override fun getBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    override fun getDefaultConfig(): JSONObject? {
        var ins: InputStream? = null

        val result = StringBuffer()
        var reader: BufferedReader? = null

        try {
            // Prefer the stored config, fall back to the bundled asset
            val found = try {
                // Throws if writeToFile has not yet created the file; if the asset open in the
                // catch also fails, the outer catch logs it and the result stays empty.
                appContext.openFileInput(FILE_NAME)
            } catch (e: Exception) {
                appContext.assets.open(FILE_NAME)
            }

            ins = found

            if (ins != null) {
                reader = BufferedReader(InputStreamReader(ins))
                while (true) {
                    // readLine strips line endings, so lines are joined with no separator; this
                    // suits JSON, whose newlines are only whitespace.
                    result.append(reader.readLine() ?: break)
                }
            } else {
                return null
            }
        } catch (e: Exception) {
            LogManager.log(READ_DEFAULT_CONFIG_ERROR.text, (e.localizedMessage ?: ""))
        } finally {
            // The reader wraps the stream, so closing it also closes the file or asset stream.
            if (reader != null)
                try {
                    reader.close()
                } catch (e: IOException) {
                    LogManager.log(READ_DEFAULT_CONFIG_ERROR.text, (e.localizedMessage ?: ""))
                }
        }

        val defaultConfigString = result.toString()
        if (defaultConfigString.isNotEmpty()) {
            LogManager.log(READ_DEFAULT_CONFIG_FROM_ASSETS.text, defaultConfigString)
        }

        // Reached even after a read error, in which case an empty string is passed on.
        return jsonManager.createJsonObject(defaultConfigString)
    }

    override fun getInt(key: String): Int {
        // -1 marks a missing key, so a stored -1 can't be told apart from absence without
        // checkIsKeyExist.
        return prefs.getInt(key, -1)
    }

    override fun getLong(key: String): Long {
        return prefs.getLong(key, -1)
    }

    override fun getString(key: String): String {
        return prefs.getString(key, "") ?: ""
    }

    override fun getUniqueID(): String {
        return prefs.getString(KEY_UUID, "") ?: ""
    }

    override fun putString(key: String, value: String) {
        // apply writes to disk in the background; the in-memory value is visible to getters at
        // once.
        prefs.edit().putString(key, value).apply()
    }

    override fun saveBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun saveInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    override fun saveLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    override fun saveUUID(randomUUID: String) {
        prefs.edit().putString(KEY_UUID, randomUUID).apply()
    }

    /**
     * Goes to the default preferences, so getString cannot read this value back.
     */
    override fun storeCommonString(key: String, value: String) {
        commonSharedPreferences.edit()
            .putString(key, value)
            .apply()
    }

    override
    fun writeToFile(jsonBody: JSONObject): Boolean {

        try {
            // An empty JSON object returns false and leaves any existing config file untouched.
            if (jsonBody.length() != 0) {

                val configString = jsonBody.toString()

                val outputStreamWriter = OutputStreamWriter(
                    appContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)
                )
                // use closes the writer even if write throws, and the exception still reaches the
                // catch below.
                outputStreamWriter.use { it.write(configString) }

                // Indent 1 is for the log only; the file holds the compact string.
                LogManager.log(WRITE_CONFIG_TO_STORAGE.text, jsonBody.toString(1))

                return true
            }
        } catch (e: Exception) {
            LogManager.log(WRITE_CONFIG_ERROR.text, (e.localizedMessage ?: ""))
        }

        return false
    }
}
