/*
 * Keeps the proxy's persistent state: several SharedPreferences stores, a config file in
 * app-private storage, and a bundled asset config. initSharedPreferences fills the static
 * preference fields, and every consent, mediation and A/B-test accessor reads those fields, so it
 * has to run first. Config text passes through StringCoder, which XORs UTF-8 bytes with the
 * package name and wraps them in Base64. writeToFile stores that encoded form and readFromFile
 * hands both the stored and the asset config, decoded, to a callback. The synchronized static
 * methods share the class lock, so a read and a write of the config file never interleave.
 */
package com.almedex.fadscontroler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.preference.PreferenceManager;

import com.almedex.fadscontroler.storage.FadsABTestProxySharedPreferenceAPI;
import com.almedex.fadscontroler.storage.FadsABTestSharedPreference;
import com.almedex.fadscontroler.storage.ProxySharedPreferenceAPI;
import com.almedex.fadscontroler.storage.SharedPrefRepo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class FadsProxyStorage {
    /**
     * Set only by initSharedPreferences and only while still null, so the first Activity's
     * instances stay for the whole process.
     */
    public static SharedPreferences defaultPrefs;
    public static SharedPreferences fadsABTestsPrefs;
    public static SharedPreferences prefsV1;
    public static SharedPreferences prefsV2;
    public static SharedPreferences prefsV3;
    public static SharedPreferences prefsV4;
    public static SharedPreferences prefsProxy;
    /**
     * Gates the debug logging of the JSON body and key in writeToFile; error logs are written
     * whatever its value.
     */
    public static final AtomicBoolean isLogsEnable = new AtomicBoolean(false);
    public static final String PROXY_SHARED_STORAGE = "proxy_storage";
    public static final String SHARED_STORAGE = "fads_storage";
    public static final String SHARED_STORAGE_V2 = "fadskit";
    public static final String SHARED_STORAGE_V3 = "fads_storage_v3";
    public static final String SHARED_STORAGE_V4 = "fads_storage_v4";
    public static final String KEY_CONSENT_EXIST_GLOBAL_STATE = "fads_grant_consent";
    public static final String KEY_CONSENT_EXIST_GLOBAL_STATE_V2 = "fAdsKitSetGDPRisConsented";
    public static final String KEY_CUSTOM_IABCONSENT_STRING = "fads_con_removed"; // our key to know clear old IABConsent_SubjectToGDPR
    public static final String KEY_IABConsent_SubjectToGDPR = "IABConsent_SubjectToGDPR";
    public static final String PROXY_KEY_FIRST_LAUNCH = "proxy_is_first_launch";
    public static final String KEY_MEDIATION_VERSION = "FAdsMediationVersion";
    public static final String KEY_MEDIATION_AB_GROUP = "FAdsMediationABGroup";
    /**
     * Name of the asset read as the fallback config in readFromFile.
     */
    public static final String FILE_CONFIG = "FAdsConfigV3";

    @VisibleForTesting
    public static final String PROXY_FILE_CONFIG = "FAdsProxyConfig";
    public static FadsABTestProxySharedPreferenceAPI fAdABTestsSharedPreference;
    public static ProxySharedPreferenceAPI sharedPrefRepo;

    /**
     * Method to define need logs or not.
     *
     * @param enable is need logs
     */
    public static void setLog(boolean enable) {
        isLogsEnable.set(enable);
    }

    /**
     * Method return GDPR Consent State.
     *
     * @return granted, notGranted or unknown value
     */
    public static String getFadsGlobalConsentState() {
        // Stays "unknown" when no store holds a consent key, or when either check throws, since
        // the assignment runs only after both calls succeed.
        String globalConsentState = "unknown";
        try {
            if (FadsProxyStorage.isAnyConsentExistsOnDisk()) {
                // A stored key decides between granted and notGranted using every store: prefsV3
                // holding false and prefsV4 holding true gives "granted".
                globalConsentState = FadsProxyStorage.isConsentGrantedByUser() ? "granted" : "notGranted";
            }
        } catch (Throwable throwable) {
            Log.e("Proxy_android", "getFadsGlobalConsentState error: " + throwable.getLocalizedMessage());
        }

        return globalConsentState;
    }

    public static synchronized boolean isConsentGrantedByUser() {
        // A store that is still null counts as not granted, so before initSharedPreferences this
        // is false. prefsV2 is read under the V2 key, all the others under the older key.
        return isGlobalConsentStateFound(prefsV1)
                || isGlobalConsentStateFoundV2(prefsV2)
                || isGlobalConsentStateFound(prefsV3)
                || isGlobalConsentStateFound(prefsV4);
    }

    public static synchronized boolean isAnyConsentExistsOnDisk() {
        // Checks that a key exists, whatever its value, so a stored false still counts as consent
        // on disk.
        return isGlobalConsentStateExistsOnDisk(prefsV1)
                || isGlobalConsentStateExistsOnDiskV2(prefsV2)
                || isGlobalConsentStateExistsOnDisk(prefsV3)
                || isGlobalConsentStateExistsOnDisk(prefsV4);
    }

    public static synchronized void clearConsentValues() {
        // defaultPrefs is used without a null check, so initSharedPreferences must have run.
        String consentOnDiskValue = defaultPrefs.getString(KEY_IABConsent_SubjectToGDPR, null);
        // check to clear only one time. to avoid constant writes consent everytime
        boolean alreadyRemoved = defaultPrefs.getBoolean(KEY_CUSTOM_IABCONSENT_STRING, false);
        // If the IAB value is absent the flag is not set, so a value written later is still
        // removed on the next call.
        if (!alreadyRemoved && consentOnDiskValue != null) {
            // remove the trash consents
            putString(KEY_IABConsent_SubjectToGDPR, null, defaultPrefs);
            // mark as I removed them
            storeBool(KEY_CUSTOM_IABCONSENT_STRING, true, defaultPrefs);
        }
    }
    /**
     * Save value to prefs.
     *
     * @param key  to save value
     * @param val  to save
     * @param pref type of pref
     */
    public static void putString(String key, @Nullable String val, SharedPreferences pref) {
        try {
            // apply() writes to disk asynchronously; any exception, such as a null pref, is logged
            // and the call returns without writing.
            SharedPreferences.Editor edits = pref.edit();
            edits.putString(key, val);
            edits.apply();
        } catch (Exception e) {
            Log.e("Proxy_android", "Error. putString in prefs.");
            // do nothing
        }
    }

    /**
     * Save value to prefs.
     *
     * @param key  to save value
     * @param val  to save
     * @param pref type of pref
     */
    public static void storeBool(String key, boolean val, SharedPreferences pref) {
        try {
            // Same asynchronous apply and swallowed exceptions as putString.
            SharedPreferences.Editor edits = pref.edit();
            edits.putBoolean(key, val);
            edits.apply();
        } catch (Exception e) {
            Log.e("Proxy_android", "Error. storeBool in prefs.");
            // do nothing
        }
    }


    /**
     * Util for files saving and reading
     */

    public static synchronized void readFromFile(Context context, FadsProxy.SafeCallFunctionDouble<String, String> callback) {
        FileInputStream inputStream = null;
        BufferedReader bufferedReader = null;
        BufferedReader bufferedReaderOld = null;
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder stringBuilderDefault = new StringBuilder();
        try {
            // A missing file is only logged; the stored part then stays empty and decodes to an
            // empty string.
            inputStream = context.openFileInput(PROXY_FILE_CONFIG);
            Log.e("Proxy_android", "readFromFile openFileInput OK!");

        } catch (Exception exception) {
            Log.e("Proxy_android", "readFromFile openFileInput error");
        }
        InputStream inputStreamDefault = null;
        try {
            // Read independently of the stored file, so the callback can receive both configs or
            // either one alone.
            inputStreamDefault = context.getAssets().open(FILE_CONFIG);
            Log.e("Proxy_android", "readFromFile getAssets OK!");

        } catch (Exception exception) {
            Log.e("Proxy_android", "readFromFile getAssets error");
        }
        try {
            if (inputStream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String receiveString;
                // readLine drops line breaks, so the lines are joined back into one unbroken
                // string, which also removes the breaks that Base64 encoding inserts.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
            }
            if (inputStreamDefault != null) {
                bufferedReaderOld = new BufferedReader(new InputStreamReader(inputStreamDefault));
                String receiveString;
                while ((receiveString = bufferedReaderOld.readLine()) != null) {
                    stringBuilderDefault.append(receiveString);
                }
            }
        } catch (Exception exception) {
            Log.e("Proxy_android", "readFromFile builder failed: " + exception);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e("Proxy_android", "readFromFile close failed: " + e.getLocalizedMessage());
                }
            }
            if (bufferedReaderOld != null) {
                try {
                    bufferedReaderOld.close();
                } catch (IOException e) {
                    Log.e("Proxy_android", "readFromFileDefaultConf close failed: " + e.getLocalizedMessage());
                }
            }
        }
        // The callback always runs, first argument from the stored file and second from the asset;
        // either is "" when its source was missing or failed to decode.
        callback.run(decodeString(context, stringBuilder.toString()), decodeString(context, stringBuilderDefault.toString()));
    }

    public static String decodeString(Context context, String base64) {
        String config;
        try {
            // Text whose first character is '{' is taken as plain JSON and is not passed to
            // StringCoder.
            if (base64 != null && !base64.isEmpty() && '{' == base64.charAt(0)) { // plain JSON is returned as is
                config = base64;
            } else {
                // An empty input goes here too and decodes to an empty string, because Base64
                // gives no bytes and the XOR of no bytes is empty.
                config = StringCoder.decode(base64, context.getPackageName());
                Log.e("Proxy_android", "decodeString OK!");
            }
        } catch (Exception exception) {
            Log.e("Proxy_android", "decodeString failed: " + exception.getLocalizedMessage());
            // Any failure, including a null input, yields "" instead of an exception.
            config = "";
        }
        return config;
    }

    public static synchronized void writeToFile(Context context, String jsonBodyParam,
                                         String configuration,
                                         @Nullable FadsProxy.SafeCallFunctionDouble<String, String> callback) {
        FileOutputStream outputStream = null;
        String jsonBody = jsonBodyParam;
        String configId = null;
        try {
            if (isLogsEnable.get()) Log.d("Proxy_android", "writeToFile jsonBody: " + jsonBody);
            if (isLogsEnable.get())
                Log.d("Proxy_android", "writeToFile jsonKey: " + configuration);
            // Taken before the null checks; a null body gives "" here.
            configId = extractConfigId(jsonBody);
            // Only the key's emptiness matters; the key itself is neither written nor encoded.
            if (configuration == null ||
                    configuration.isEmpty() ||
                    jsonBody == null) { // nothing to save, only report back
                if (callback != null) {
                    callback.run(jsonBody, configId);
                }
                return;
            }

            // Round-tripping through JSONObject rejects invalid JSON with a JSONException, which
            // leads to the callback getting null and null, and it normalizes the text before
            // encoding.
            jsonBody = StringCoder.encode((new JSONObject(jsonBody)).toString(), context.getPackageName());
            // MODE_PRIVATE replaces the previous file contents instead of appending to them.
            outputStream = context.openFileOutput(PROXY_FILE_CONFIG, Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(jsonBody);
            outputStreamWriter.close();
            if (callback != null) {
                // The callback gets the original plain JSON, not the encoded text that was
                // written.
                callback.run(jsonBodyParam, configId);
            }
        } catch (Exception exception) {
            if (callback != null) {
                // Any failure to parse, encode, open or write reports null for both values.
                callback.run(null, null);
            }
            Log.e("Proxy_android", "File write failed: " + exception.getLocalizedMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("Proxy_android", "writeToFile close failed: " + e.getLocalizedMessage());
                }
            }
        }
    }

    public static String extractConfigId(@Nullable String configuration) {
        // Returns "" for empty input or when the key is absent, null when the key holds JSON null,
        // and "errorParseJson" when the text is not a JSON object.
        String configID = "";
        if (!TextUtils.isEmpty(configuration)) {
            try {
                JSONObject configObject = new JSONObject(configuration);
                if (configObject.has("configIdInternal")) {
                    configID = !configObject.isNull("configIdInternal") ? configObject.getString("configIdInternal") : null;
                }
            } catch (JSONException jsonException) {
                Log.e("Proxy_android", "error parsing hash config: " + jsonException.getMessage());
                configID = "errorParseJson";
            }
        }
        return configID;
    }

    /**
     * Util for work with shared preferences
     */

    public synchronized static void initSharedPreferences(final Activity activity) {
        // Each store is assigned only while still null, so repeated calls are harmless and keep
        // the first instances.
        if (prefsV1 == null) prefsV1 = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
        if (prefsV2 == null) prefsV2 = activity.getSharedPreferences(SHARED_STORAGE_V2, Context.MODE_PRIVATE);
        if (prefsV3 == null) prefsV3 = activity.getSharedPreferences(SHARED_STORAGE_V3, Context.MODE_PRIVATE);
        if (prefsV4 == null) prefsV4 = activity.getSharedPreferences(SHARED_STORAGE_V4, Context.MODE_PRIVATE);
        if (defaultPrefs == null) defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefsProxy == null) prefsProxy = activity.getSharedPreferences(PROXY_SHARED_STORAGE, Context.MODE_PRIVATE);
        if (fadsABTestsPrefs == null) fadsABTestsPrefs = activity.getSharedPreferences("FAdsABTestConfig", Context.MODE_PRIVATE);
    }

    public synchronized static ProxySharedPreferenceAPI getProxySharedPreference() {
        // The first wrapper is cached, so whatever prefsProxy holds at the first call is used from
        // then on; initSharedPreferences should run before it.
        if (sharedPrefRepo == null) {
            sharedPrefRepo = new SharedPrefRepo(prefsProxy);
        }
        return sharedPrefRepo;
    }

    public synchronized static FadsABTestProxySharedPreferenceAPI getFAdABTestsSharedPreference() {
        if (fAdABTestsSharedPreference == null) {
            // Built on the proxy repo, so creating it also creates and caches that wrapper.
            fAdABTestsSharedPreference = new FadsABTestSharedPreference(fadsABTestsPrefs, getProxySharedPreference());
        }
        return fAdABTestsSharedPreference;
    }

    public static void saveMediationVersion(int nativeVersion) {
        // The version is stored as an int in the proxy store and read back by getMediationVersion
        // under the same key.
        getProxySharedPreference().saveKey(FadsProxyStorage.KEY_MEDIATION_VERSION, nativeVersion);
    }

    public static void saveMediationABGroup(String profile) {
        getProxySharedPreference().saveKey(FadsProxyStorage.KEY_MEDIATION_AB_GROUP, profile);
    }

    public static int getMediationVersion() {
        return getProxySharedPreference().getKeyInt(FadsProxyStorage.KEY_MEDIATION_VERSION);
    }

    public static String getMediationAbGroup() {
        return getProxySharedPreference().getKeyString(FadsProxyStorage.KEY_MEDIATION_AB_GROUP);
    }

    /**
     * Util for work with consent values
     */

    public static void saveStateIsFirstLaunch() {
        // Writes true under PROXY_KEY_FIRST_LAUNCH in the proxy store; nothing here reads that key
        // back.
        getProxySharedPreference().saveKey(FadsProxyStorage.PROXY_KEY_FIRST_LAUNCH, true);
    }

    public static boolean isGlobalConsentStateFound(@Nullable SharedPreferences prefs) {
        // A null store or an absent key both read as false.
        return prefs != null && prefs.getBoolean(KEY_CONSENT_EXIST_GLOBAL_STATE, false);
    }

    public static boolean isGlobalConsentStateFoundV2(@Nullable SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(KEY_CONSENT_EXIST_GLOBAL_STATE_V2, false);
    }

    public static boolean isGlobalConsentStateExistsOnDisk(@Nullable SharedPreferences prefs) {
        // Checks that the key exists at all, so a stored false still counts.
        return prefs != null && prefs.contains(KEY_CONSENT_EXIST_GLOBAL_STATE);
    }

    public static boolean isGlobalConsentStateExistsOnDiskV2(@Nullable SharedPreferences prefs) {
        return prefs != null && prefs.contains(KEY_CONSENT_EXIST_GLOBAL_STATE_V2);
    }

    /**
     * Reversible text coding: XOR with a key's bytes, then Base64. Applying the same key on decode
     * restores the original bytes, since XOR twice with the same byte cancels out.
     */
    public static class StringCoder {

        public static String encode(String source, String key) {
            byte[] sourceBytes, xor;
            try {
                sourceBytes = source.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset if UTF-8 is reported unsupported.
                sourceBytes = source.getBytes();
            }
            try {
                xor = xorWithKey(sourceBytes, key.getBytes());
                // Flag 0 is Base64.DEFAULT, which pads the output and breaks it into lines.
                return new String(Base64.encode(xor, 0));

            } catch (Exception exception) {
                FadsProxyLogs.Companion.writeLogs("encode error: " + exception.getLocalizedMessage());
            }
            // Reached only after a failure, such as an empty key making the modulo in xorWithKey
            // throw, so callers get "" and no exception.
            return "";
        }

        public static String decode(String base64, String key) {
            byte[] base64Bytes;
            try {
                base64Bytes = base64.getBytes("UTF-8");
            } catch (Exception e) {
                base64Bytes = base64.getBytes();
            }
            byte[] intermediate;
            try {
                intermediate = Base64.decode(base64Bytes, 0);
            } catch (Exception exception) {
                FadsProxyLogs.Companion.writeLogs("toDecode error: " + exception.getLocalizedMessage());
                // Bad Base64 gives an empty array, so the method returns "" and does not throw.
                intermediate = new byte[0];
            }
            try {
                // Decodes with the platform default charset, while encode wrote UTF-8 bytes.
                return new String(xorWithKey(intermediate, key.getBytes()));
            } catch (Exception exception) {
                FadsProxyLogs.Companion.writeLogs("xorWithKey error: " + exception.getLocalizedMessage());
            }
            return "";
        }

        public static byte[] xorWithKey(byte[] a, byte[] key) {
            byte[] out = new byte[a.length];
            for (int i = 0; i < a.length; i++) {
                // The key repeats cyclically: with a 3-byte key and 5 input bytes, the key indices
                // used are 0, 1, 2, 0, 1. An empty key throws ArithmeticException from the modulo.
                out[i] = (byte) (a[i] ^ key[i % key.length]);
            }
            return out;
        }
    }
}
