/*
 * Keeps static handles to several SharedPreferences stores and the saved config file, and answers
 * consent, mediation-version and A/B-group questions from them. initPreferences has to run first:
 * it opens each store once, the preference API wrappers are built lazily over those handles, and
 * migrateLegacyConsent reads defaultPrefs directly. The config is kept as JSON in memory:
 * writeConfigToFile re-serializes it, XORs it with the package name, Base64-encodes it and saves
 * it to a private file. readConfigFromFile reads that file and a bundled asset and hands both,
 * decoded, to a callback. Consent is checked across four stores, and one store granting it is
 * enough.
 */
package com.lanbezo.fadscontroler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.lanbezo.fadscontroler.storage.FadsABTestProxySharedPreferenceAPI;
import com.lanbezo.fadscontroler.storage.FadsABTestSharedPreference;
import com.lanbezo.fadscontroler.storage.ProxySharedPreferenceAPI;
import com.lanbezo.fadscontroler.storage.SharedPrefRepo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class FadsProxyStorage {
    public static ProxySharedPreferenceAPI proxyPrefsApi = null;
    public static FadsABTestProxySharedPreferenceAPI abTestPrefsApi = null;
    public static SharedPreferences fadsStoragePrefs;
    public static SharedPreferences fadsKitPrefs;
    public static SharedPreferences storageV3Prefs;
    public static SharedPreferences storageV4Prefs;
    public static SharedPreferences defaultPrefs;
    public static SharedPreferences proxyStorage;
    public static SharedPreferences abTestPrefs;
    /**
     * In this class it only decides whether writeConfigToFile logs the raw config body and key.
     */
    public static final AtomicBoolean loggingEnabled = new AtomicBoolean(false);

    /**
     * The wrapper is created on the first call over whatever proxyStorage holds at that moment and
     * then stays cached, so initPreferences has to run before the first call.
     */
    public static synchronized ProxySharedPreferenceAPI getProxyPrefsApi() {
        if (proxyPrefsApi == null) {
            proxyPrefsApi = new SharedPrefRepo(proxyStorage);
        }

        return proxyPrefsApi;
    }

    /**
     * Shares the cached proxy wrapper; the nested call takes the same class lock again, which Java
     * monitors allow.
     */
    public static synchronized FadsABTestProxySharedPreferenceAPI getAbTestPrefsApi() {
        if (abTestPrefsApi == null) {
            abTestPrefsApi = new FadsABTestSharedPreference(abTestPrefs, getProxyPrefsApi());
        }

        return abTestPrefsApi;
    }

    public static void setLoggingEnabled(boolean loggingEnabled) {
        FadsProxyStorage.loggingEnabled.set(loggingEnabled);
    }

    // Reads the saved config and the bundled default config, then passes both decoded to the callback.
    public static synchronized void readConfigFromFile(final Context context, final FadsProxy.SafeCallFunctionDouble<String, String> callback) {
        // FAdsProxyConfig is the app-private file that writeConfigToFile saves; FAdsConfigV3 is
        // read from the APK assets.
        String fileName = "FAdsProxyConfig";
        String fileNameDefaultConf = "FAdsConfigV3";
        InputStream inputStream;
        StringBuilder builder;
        StringBuilder builderDefaultConf;
        BufferedReader defaultBufferedReader;
        builder = new StringBuilder();
        builderDefaultConf = new StringBuilder();
        inputStream = null;
        InputStream inputStreamDefaultConf = null;
        defaultBufferedReader = null;
        BufferedReader bufferedReader = null;

        // Each source is opened in its own try, so a missing saved file still lets the asset be
        // read, and the other way round; a source that fails to open leaves its builder empty.
        try {
            try {
                inputStream = context.openFileInput(fileName);
                Log.e("Proxy_android", "readFromFile openFileInput OK!");
            } catch (Exception exception) {
                Log.e("Proxy_android", "readFromFile openFileInput error");
            }

            try {
                inputStreamDefaultConf = context.getAssets().open(fileNameDefaultConf);
                Log.e("Proxy_android", "readFromFile getAssets OK!");
            } catch (Exception exception) {
                Log.e("Proxy_android", "readFromFile getAssets error");
            }

            if (inputStream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                while(true) {
                    // readLine drops line terminators, so lines are joined with no separator; this
                    // also removes the line breaks that the default Base64 encoder inserts.
                    String receiveString = bufferedReader.readLine();
                    if (receiveString == null) {
                        break;
                    }

                    builder.append(receiveString);
                }
            }

            if (inputStreamDefaultConf != null) {
                String receiveString = null;

                defaultBufferedReader = new BufferedReader(new InputStreamReader(inputStreamDefaultConf));

                while((receiveString = defaultBufferedReader.readLine()) != null) {
                    builderDefaultConf.append(receiveString);
                }
            }
        } catch (Exception exception) {
            // A read error partway through keeps whatever was already appended, and that partial
            // text still reaches the callback below.
            Log.e("Proxy_android", "readFromFile builder failed: " + exception);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e("Proxy_android", "readFromFile close failed: " + e.getLocalizedMessage());
                }
            }

            if (defaultBufferedReader != null) {
                try {
                    defaultBufferedReader.close();
                } catch (IOException e) {
                    Log.e("Proxy_android", "readFromFileDefaultConf close failed: " + e.getLocalizedMessage());
                }
            }
        }

        // The callback runs on every path, even when both sources failed; each text, whether full,
        // partial or empty, goes through decodeString first.
        callback.run(decodeString(context, builder.toString()), decodeString(context, builderDefaultConf.toString()));
    }

    // Plain JSON is returned as it is; anything else is decoded with the package name as key.
    public static String decodeString(Context context, String data) {
        String decodedStringConfig = "";

        try {
            // Base64 output never contains '{', so a leading brace marks unencoded JSON; for
            // example {"a":1} comes back unchanged.
            if (data != null && !data.isEmpty() && data.charAt(0) == '{') {
                return data;
            }

            // This is the same key writeConfigToFile encodes with, so a file saved by this app
            // decodes back to its JSON text.
            decodedStringConfig = StringCoder.decode(data, context.getPackageName());
            Log.e("Proxy_android", "decodeString OK!");
        } catch (Exception exception) {
            // A null data skips the brace check and throws inside StringCoder.decode; it ends up
            // here and yields "".
            Log.e("Proxy_android", "decodeString failed: " + exception.getLocalizedMessage());
            decodedStringConfig = "";
        }

        return decodedStringConfig;
    }

    public static synchronized void writeConfigToFile(Context context, String jsonData, String jsonKey,
                                                      final FadsProxy.SafeCallFunctionDouble<String, String> callback) {
        String fileName = "FAdsProxyConfig";
        try {
            if (loggingEnabled.get()) {
                Log.d("Proxy_android", "writeToFile jsonBody: " + jsonData);
                Log.d("Proxy_android", "writeToFile jsonKey: " + jsonKey);
            }

            // Computed before the guard so the early-return path can still report the id; a null
            // body gives "" from parseConfigId.
            String jsonStringConfig = parseConfigId(jsonData);
            // Only whether the key is present matters, because its value is never stored. Without
            // a key or data nothing is written, and the callback still gets the input and its id.
            if (jsonKey == null || jsonKey.isEmpty() || jsonData == null) {
                if (callback != null) {
                    callback.run(jsonData, jsonStringConfig);
                }
                return;
            }

            // Parsing and re-serializing validates the JSON and normalizes its formatting. Invalid
            // JSON throws here, before the file is opened, so the saved config stays as it was and
            // the catch sends two nulls.
            String encodedStringConfig = StringCoder.encode((new JSONObject(jsonData)).toString(), context.getPackageName());
            // MODE_PRIVATE replaces the whole file.
            // Closed also when the write fails.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                outputStreamWriter.write(encodedStringConfig);
            }
            // The callback gets the caller's original text, not the normalized form that was
            // saved.
            if (callback != null) {
                callback.run(jsonData, jsonStringConfig);
            }
        } catch (Exception exception) {
            // Failure is reported as two nulls, unlike the guard path, which passes the input
            // through.
            if (callback != null) {
                callback.run(null, null);
            }
            Log.e("Proxy_android", "File write failed: " + exception.getLocalizedMessage());
        }
    }

    public static synchronized boolean hasConsentData() {
        // True if any of the four stores holds its consent key; fadsKitPrefs is checked under a
        // different key from the other three, and a store not yet opened counts as having no key.
        return hasGrantConsentKey(fadsStoragePrefs) || hasGdprConsentKey(fadsKitPrefs) || hasGrantConsentKey(storageV3Prefs) || hasGrantConsentKey(storageV4Prefs);
    }

    public static synchronized boolean isConsentGranted() {
        // One true in any store is enough; for example fads_storage false and fads_storage_v4 true
        // gives true.
        return readGrantConsent(fadsStoragePrefs) || readGdprConsent(fadsKitPrefs) || readGrantConsent(storageV3Prefs) || readGrantConsent(storageV4Prefs);
    }

    public static boolean hasGrantConsentKey(SharedPreferences preferences) {
        return preferences != null && preferences.contains("fads_grant_consent");
    }

    public static boolean hasGdprConsentKey(SharedPreferences preferences) {
        return preferences != null && preferences.contains("fAdsKitSetGDPRisConsented");
    }

    public static boolean readGrantConsent(SharedPreferences preferences) {
        return preferences != null && preferences.getBoolean("fads_grant_consent", false);
    }

    public static boolean readGdprConsent(SharedPreferences preferences) {
        return preferences != null && preferences.getBoolean("fAdsKitSetGDPRisConsented", false);
    }

    public static void storeString(String key, String data, SharedPreferences prefs) {
        // apply writes in the background; a null store or any other exception is only logged, so
        // the caller gets no signal. storeBoolean works the same way.
        try {
            SharedPreferences.Editor e = prefs.edit();
            e.putString(key, data);
            e.apply();
        } catch (Exception exception) {
            Log.e("Proxy_android", "Error. putString in prefs.");
        }

    }

    public static synchronized void migrateLegacyConsent() {
        // Runs once: after the key is removed, the fads_con_removed flag stops later runs. If the
        // key was never present nothing is written and the flag stays unset.
        String legacyConsentValue = defaultPrefs.getString("IABConsent_SubjectToGDPR", null);
        boolean migrateDone = defaultPrefs.getBoolean("fads_con_removed", false);
        if (!migrateDone && legacyConsentValue != null) {
            // Putting a null string through SharedPreferences.Editor removes the key.
            storeString("IABConsent_SubjectToGDPR", null, defaultPrefs);
            storeBoolean("fads_con_removed", true, defaultPrefs);
        }
    }

    public static String getGlobalConsentState() {
        String state = "unknown";
        try {
            if (hasConsentData()) {
                // The result is "unknown" when no store has a consent key, and also when reading
                // throws, since state is only replaced after a successful read.
                state = isConsentGranted() ? "granted" : "notGranted";
            }
        } catch (Throwable exception) {
            Log.e("Proxy_android", "getFadsGlobalConsentState error: " + exception.getLocalizedMessage());
        }

        return state;
    }

    /**
     * Mediation version, A/B group and first-launch flag all live in the proxy_storage store
     * through the cached wrapper.
     */
    public static int getMediationVersion() {
        return getProxyPrefsApi().getInt("FAdsMediationVersion");
    }

    public static void setMediationVersion(int mediationVersion) {
        getProxyPrefsApi().putInt("FAdsMediationVersion", mediationVersion);
    }

    public static String getMediationAbGroup() {
        return getProxyPrefsApi().getString("FAdsMediationABGroup");
    }

    public static void setMediationAbGroup(String abGroup) {
        getProxyPrefsApi().putString("FAdsMediationABGroup", abGroup);
    }

    public static void markFirstLaunch() {
        // Only ever sets true; nothing in this class clears the flag.
        getProxyPrefsApi().putBoolean("proxy_is_first_launch", true);
    }

    /**
     * Each store is opened only once. Later calls with another activity keep the first handles.
     */
    public static synchronized void initPreferences(Activity context) {
        if (fadsStoragePrefs == null) {
            fadsStoragePrefs = context.getSharedPreferences("fads_storage", Context.MODE_PRIVATE);
        }
        if (fadsKitPrefs == null) {
            fadsKitPrefs = context.getSharedPreferences("fadskit", Context.MODE_PRIVATE);
        }
        if (storageV3Prefs == null) {
            storageV3Prefs = context.getSharedPreferences("fads_storage_v3", Context.MODE_PRIVATE);
        }
        if (storageV4Prefs == null) {
            storageV4Prefs = context.getSharedPreferences("fads_storage_v4", Context.MODE_PRIVATE);
        }
        if (defaultPrefs == null) {
            // Default preferences come from the AndroidX preference library; this is the store
            // that migrateLegacyConsent edits.
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (proxyStorage == null) {
            proxyStorage = context.getSharedPreferences("proxy_storage", Context.MODE_PRIVATE);
        }
        if (abTestPrefs == null) {
            abTestPrefs = context.getSharedPreferences("FAdsABTestConfig", Context.MODE_PRIVATE);
        }
    }

    public static void storeBoolean(String key, boolean data, SharedPreferences prefs) {
        try {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(key, data);
            e.apply();
        } catch (Exception exception) {
            Log.e("Proxy_android", "Error. storeBool in prefs.");
        }

    }

    /**
     * Returns the configIdInternal value, null when that value is JSON null, "" when the key is
     * absent or the body is null or empty, and "errorParseJson" when the body is not a JSON
     * object. For example {"configIdInternal":"x1"} gives "x1".
     */
    public static String parseConfigId(String body) {
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject json = new JSONObject(body);
                String jsonKey = "configIdInternal";
                if (json.has(jsonKey)) {
                    return !json.isNull(jsonKey) ? json.getString(jsonKey) : null;
                }
            } catch (JSONException exception) {
                Log.e("Proxy_android", "error parsing hash config: " + exception.getMessage());
                return "errorParseJson";
            }
        }

        return "";
    }

    // Base64 over a XOR with the given key.
    public static class StringCoder {
        /**
         * Reverses encode: Base64 text to bytes, XOR with the key bytes, then bytes to a string. A
         * Base64 error is logged and treated as no bytes, so the method returns an empty string
         * instead of throwing.
         */
        public static String decode(String value, String key) {
            byte[] encoded;
            try {
                // If UTF-8 fails, the platform default charset is used; a null value fails in both
                // calls and the exception reaches the caller.
                encoded = value.getBytes("UTF-8");
            } catch (Exception e) {
                encoded = value.getBytes();
            }

            byte[] decoded;
            try {
                decoded = Base64.decode(encoded, 0);
            } catch (Exception e) {
                FadsProxyLogs.Companion.logError("toDecode error: " + e.getLocalizedMessage());
                decoded = new byte[0];
            }

            try {
                // Both new String and key.getBytes use the platform default charset, while the
                // input was read as UTF-8.
                return new String(xorWithKey(decoded, key.getBytes()));
            } catch (Exception e) {
                FadsProxyLogs.Companion.logError("xorWithKey error: " + e.getLocalizedMessage());
                return "";
            }
        }

        public static String encode(String value, String key) {
            byte[] text;
            try {
                text = value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = value.getBytes();
            }

            try {
                byte[] encoded = xorWithKey(text, key.getBytes());
                // Flag 0 is Base64.DEFAULT, which wraps output lines; readConfigFromFile joins
                // lines with readLine, which removes those breaks before decoding.
                return new String(Base64.encode(encoded, 0));
            } catch (Exception e) {
                FadsProxyLogs.Companion.logError("encode error: " + e.getLocalizedMessage());
                return "";
            }
        }

        public static byte[] xorWithKey(byte[] data, byte[] key) {
            // The output has the same length as the data, and the key repeats as needed; with a
            // 3-byte key, byte 4 uses key[1] because 4 % 3 = 1. XORing twice with the same key
            // gives back the input, which is why encode and decode share this method.
            byte[] out = new byte[data.length];

            for(int i = 0; i < data.length; ++i) {
                out[i] = (byte)(data[i] ^ key[i % key.length]);
            }

            return out;
        }
    }
}
