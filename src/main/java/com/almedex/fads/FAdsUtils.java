/*
 * Loads a JSON ad configuration, maps it onto an FAds.FAdsParams, and provides preference,
 * logging, conversion and validation helpers around it. writeToFile can narrow the JSON to the sdk
 * key's object, encodes it with StringCoder (XOR with the package name, then Base64) and writes a
 * private file. readFromFile reads that file, or a bundled asset with the same name if the file
 * cannot be opened, and passes the text to decodeString; initParams then parses the result.
 * Process-wide state is the lazily opened prefs handle for the fads_storage file and the cached
 * screen density, but the string and common helpers write to the default preferences instead.
 */
package com.almedex.fads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.almedex.admobmediation.FAdsLogger;
import com.almedex.admobmediation.FAdsServiceDenyRules;
import com.mopub.network.ImpressionData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static-only helper whose shared state is the prefs handle and the density cache below.
 */
final class FAdsUtils {

    protected static String CONSENT_GRANTED = "fads_grant_consent";
    /**
     * Name of the private preferences file opened by every helper that fills the static prefs
     * field; readString, putString and the storeCommon helpers use the default preferences, so
     * keys written there are not visible here.
     */
    protected static String SHARED_STORAGE = "fads_storage";
    /**
     * Used both for the private cache file in app storage and for the bundled asset read as a
     * fallback; clearCache deletes only the former.
     */
    private static final String FILE_CONFIG = "FAdsConfig";
    /**
     * Stays zero until getDensity first runs with an activity; zero doubles as the not-yet-read
     * marker.
     */
    private static float density;
    private static final String TAG = "MoPub[F]";
    /**
     * Opened on first use by whichever preference helper runs first and then shared by all of
     * them; access is not synchronised.
     */
    static SharedPreferences prefs;
    /**
     * Matches 8-4-4-4-12 hex groups in either case; the opening and closing braces are each
     * optional on their own, so a leading brace without a trailing one still matches.
     */
    private static final Pattern UUID_REGEX_PATTERN =
            Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");

    /**
     * Logs at debug level only when the shared FAds instance has logging enabled, so that instance
     * must already exist.
     */
    public static void writeLogs(String msg){
        if(FAdsObject.getFAdsInstance().isLogEnabled()) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Ignores the logging switch, for messages that must appear in any case.
     */
    static void writeLogsForce(String msg){
        Log.d(TAG,msg);
    }

    /**
     * Appends the map's toString on a new line when it has entries; a null or empty map logs the
     * message alone.
     */
    public static void writeLogs(String msg, HashMap<String, String> params){
        if(!FAdsObject.getFAdsInstance().isLogEnabled()) return;
        if(params != null && params.size() > 0)
        Log.d(TAG,msg + ". with params:\n" + params.toString());
        else
            Log.d(TAG, msg);
    }

    /**
     * Queues the runnable on the handler's looper and returns at once, even when called on that
     * thread already; it runs on whatever thread the handler is bound to.
     */
    static void runOnUiThread(final Handler handler, Runnable r){
        handler.post(r);
    }



/**
 * Overlays config values onto params and returns the same object. The outer JSON is indexed by
 * sdkKey ("android" when blank); inside it an "android" child is used if present, else the object
 * itself. Only keys that are present overwrite fields, so earlier values survive. A parse failure
 * outside the inner try blocks returns params without setInit(true), but fields written before the
 * failure keep their new values.
 */
static FAds.FAdsParams initParams(FAds.FAdsParams params, String fileContent, String sdkKey){
    try {
        if(sdkKey == null || sdkKey.isEmpty()){
            sdkKey = "android";
        }
        // Throws when fileContent is empty, not JSON, or lacks an object under sdkKey; the outer
        // catch then returns params uninitialised.
        JSONObject fileJson = new JSONObject(fileContent).getJSONObject(sdkKey);
        boolean deviceType = params.isTablet;
        JSONObject currentparam;

        if (fileJson.has("android")) {
            currentparam = fileJson.getJSONObject("android");
        } else {
            currentparam = fileJson;
        }
        if(currentparam !=null){
            writeLogs("Ad Config: \n" + currentparam);
            if(currentparam.has("log")) {
                // The OR keeps logging on if the caller already enabled it; the config can turn
                // logging on but never off.
                params.log = params.log || (currentparam.getInt("log") == 1);
            }
            // Guarded on its own so a non-integer logging_state does not abort the rest of the
            // parse.
            try{
                if(currentparam.has("logging_state")){
                    FAdsLogger.setNeedStateLog(currentparam.getInt("logging_state") == 1);
                }
            }catch (Exception ignore){}
            // The long-waterfall and long-request values are stored as given, as floats, with no
            // seconds-to-milliseconds scaling, unlike the delay keys further down.
            if (currentparam.has("banner_delay_longwaterfall"))
                params.bannerLongWaterfall = (float)currentparam.getDouble("banner_delay_longwaterfall");
            if (currentparam.has("interstitial_delay_longwaterfall"))
                params.interstitialLongWaterfall = (float)currentparam.getDouble("interstitial_delay_longwaterfall");
            if (currentparam.has("rewarded_delay_longwaterfall"))
                params.rewardedLongWaterfall = (float)currentparam.getDouble("rewarded_delay_longwaterfall");
            if (currentparam.has("banner_delay_longrequest")) params.bannerLongRequest = (float)currentparam.getDouble("banner_delay_longrequest");
            if (currentparam.has("interstitial_delay_longrequest")) params.interstitialLongRequest = (float)currentparam.getDouble("interstitial_delay_longrequest");
            if (currentparam.has("rewarded_delay_longrequest")) params.rewardedLongRequest = (float)currentparam.getDouble("rewarded_delay_longrequest");
            // Seconds in the config become milliseconds: 1.5 gives 1500.
            if (currentparam.has("banner_delay_load")) {
                double tmpTime = currentparam.getDouble("banner_delay_load");
                params.bannerDelayLoad = (long) (tmpTime * 1000);
            }
            if (currentparam.has("banner_time_show")) {
                double tmpTime = currentparam.getDouble("banner_time_show");
                params.bannerShowTime = (long) (tmpTime * 1000);
            }
            if (currentparam.has("banner_time_show_ext")) {
                // Only the integer 1 enables it; any other number disables it.
                params.bannerShowTimeExt = (1 == currentparam.getInt("banner_time_show_ext"));
            }
            if (currentparam.has("delay_interstitial_interstitial")) {
                double tmpTime = currentparam.getDouble("delay_interstitial_interstitial");
                params.delayInterstitial = (long) (tmpTime * 1000);
            }
            if (currentparam.has("delay_rewarded_interstitial")) {
                double tmpTime = currentparam.getDouble("delay_rewarded_interstitial");
                params.delayRewarded = (long) (tmpTime * 1000);
            }

            if (currentparam.has("pubNativeAppId")) {
                params.pubNativeAppId = currentparam.getString("pubNativeAppId");
            }

            if (currentparam.has("innerActiveAppId")) {
                params.inneractiveAppId = currentparam.getString("innerActiveAppId");
            }
            if (currentparam.has("oguryAppId")) {
                params.oguryAppId = currentparam.getString("oguryAppId");
            }
            if (currentparam.has("initAllAdAdapters")) {
                params.isNeedInitAllAdapters = currentparam.getInt("initAllAdAdapters") == 1;
            }
            // Optional block naming networks to initialise ahead of time and the time to wait for
            // them.
            if (currentparam.has("configuration_preinitialization")) {
                JSONObject preinitialization_params = currentparam.getJSONObject("configuration_preinitialization");
                if (preinitialization_params.has("init_delay_sdk")){
                    // whole seconds are converted to milliseconds
                    long time = (long) preinitialization_params.getDouble("init_delay_sdk") * 1000;
                    // The cast applies before the multiplication, so a configured 2.7 becomes 2
                    // and then 2000.
                    params.initTimeOutNetworksInitialization = time;
                }
                if (preinitialization_params.has("networks")) {
                    // A fresh map replaces any previous one whenever the networks key is present,
                    // even for an empty array, so networks from an earlier call are dropped.
                    params.initializationNetworks = new HashMap<>();
                    Map<String, Map<String, String>> networks = new HashMap<>();
                    JSONArray networksArray = preinitialization_params.getJSONArray("networks");
                    if (networksArray != null) {
                        for (int i = 0; i < networksArray.length(); i++) {
                            // Entries without a name are skipped; an entry with a name but no
                            // params object throws and aborts the whole parse through the outer
                            // catch.
                            JSONObject currentNetworkParams = networksArray.getJSONObject(i);
                            if (currentNetworkParams.has("name")) {
                                String network_name = currentNetworkParams.getString("name");
                                JSONObject network_params = currentNetworkParams.getJSONObject("params");
                                // Values are flattened to strings: nested objects or arrays become
                                // the toString of the converted Map or List, and JSON null becomes
                                // the text "null".
                                Map<String, String> map = toMap(network_params);
                                // A repeated network name overwrites the earlier entry.
                                networks.put(network_name, map);
                            }
                        }
                    }
                    params.initializationNetworks.clear();
                    params.initializationNetworks.putAll(networks);
                }
            }

            // Own try so a malformed limit is ignored without aborting the parse; 0.25 seconds
            // becomes 250 ms.
            try {
                if (currentparam.has("amazonLimitRequest")) {
                    double amazonLimitRequest = currentparam.getDouble("amazonLimitRequest") * 1000;
                    long limit = (long) amazonLimitRequest;
                    params.amazonLimitRequest = limit;
            }
            }catch (Exception ignore){
            }
            try {
                // Each array holds one delay per step, converted to milliseconds. Banner errors
                // are caught locally so the other two can still be read, while an error in the
                // interstitial array skips the rewarded one and keeps results already stored.
                if (currentparam.has("waterfalls_delays")) {
                    JSONObject delays = currentparam.getJSONObject("waterfalls_delays");
                    if(delays.has("banner_delay")){
                        try{
                            JSONArray jsonArray = delays.getJSONArray("banner_delay");
                            if (jsonArray != null) {
                                long[] bannerRequestDelay = new long[jsonArray.length()];
                                for (int i=0; i<jsonArray.length(); ++i) {
                                    Object obj = jsonArray.get(i);
                                    // The value is scaled before truncation, so 2.5 becomes 2500
                                    // ms. Entries may be numbers or numeric strings, because each
                                    // is read through its text form.
                                    bannerRequestDelay[i] = (long) (Double.valueOf(String.valueOf(obj)) * 1000D);
                                }
                                // Assigned only after every entry has converted, so one bad entry
                                // leaves the previous array in place.
                                params.bannerRequestDelay = bannerRequestDelay;
                            }
                        }catch (Exception error){
                            writeLogs("error parsing banner_delay: " + error.getMessage());
                        }
                    }
                    if(delays.has("interstitial_delay")){
                        JSONArray jsonArray = delays.getJSONArray("interstitial_delay");
                        if (jsonArray != null) {
                            long[] interstitialRequestDelay = new long[jsonArray.length()];
                            for (int i=0; i<jsonArray.length(); ++i) {
                                Object obj = jsonArray.get(i);
                                interstitialRequestDelay[i] = (long) (Double.valueOf(String.valueOf(obj)) * 1000D);
                            }
                            params.interstitialRequestDelay = interstitialRequestDelay;
                        }
                    }
                    if(delays.has("rewarded_delay")){
                        JSONArray jsonArray = delays.getJSONArray("rewarded_delay");
                        if (jsonArray != null) {
                            long[] rewardedRequestDelay = new long[jsonArray.length()];
                            for (int i=0; i<jsonArray.length(); ++i) {
                                Object obj = jsonArray.get(i);
                                rewardedRequestDelay[i] = (long) (Double.valueOf(String.valueOf(obj)) * 1000D);
                            }
                            params.rewardedRequestDelay = rewardedRequestDelay;
                        }
                    }
                }
            }catch (Exception error){
                writeLogs("error parsing waterfalls_delays: " + error.getMessage());
            }

            // The phone or tablet child is required: if it is missing, getJSONObject throws, the
            // outer catch runs and setInit is skipped, although every field above has already been
            // written.
            JSONObject deviceparam;
            if(deviceType){
                deviceparam = currentparam.getJSONObject("tablet");
            } else {
                deviceparam = currentparam.getJSONObject("phone");
            }
            if(deviceparam!=null){
                if(deviceparam.has("banner_adunit")){
                    params.adUnitBanner = deviceparam.getString("banner_adunit");
                }
                if(deviceparam.has("interstitial_adunit")){
                    params.adUnitInterstitial = deviceparam.getString("interstitial_adunit");
                }
                if(deviceparam.has("rewarded_adunit")){
                    params.adUnitRewarded = deviceparam.getString("rewarded_adunit");
                }

                // Bidding fields are parsed in their own try so a failure here still lets
                // filter_events be read and initialisation complete.
                try{
                    if(deviceparam.has("amazonAppKey")){
                        params.amazonAppKey = deviceparam.getString("amazonAppKey");
                    }
                    if(deviceparam.has("amazonBannerSlotUUID")){
                        params.amazonBannerSlotUUID = deviceparam.getString("amazonBannerSlotUUID");
                    }
                    if(deviceparam.has("amazonInterstitialSlotUUID")){
                        params.amazonInterstitialSlotUUID = deviceparam.getString("amazonInterstitialSlotUUID");
                    }
                    if(deviceparam.has("amazonInterstitialIsStatic")){
                        params.amazonIsStatic = deviceparam.getInt("amazonInterstitialIsStatic") == 1;
                    }
                    if(deviceparam.has("amazonTest")){
                        params.amazonTest = deviceparam.getInt("amazonTest") == 1;
                    }
                    // Runs after the fields above are set; the two follow-up calls run only when
                    // getBannerBidders is non-empty afterwards.
                    HeaderBiddingConfigMapper.transform(params, deviceparam);
                    if (!params.getBannerBidders().isEmpty()){
                        AmazonNetwork.initializeAmazonParams(params);
                        AmazonNetwork.setAmazonBannerSlotUUID(params, params.getBannerBidders());
                    }
                }catch (Exception ignore){
                    writeLogs("error parsing AMAZON: " + ignore.getMessage());
                }
            }
            // Deny rules go to a shared parser; a failure is logged and does not block
            // initialisation.
            if(currentparam.has("filter_events")){
                try {
                    FAdsServiceDenyRules.parseRules(currentparam.getJSONArray("filter_events"));
                }catch (Exception error){
                    writeLogs("error parsing filter_events: " + error.getMessage());
                }
            }

        }
    } catch (Exception e) {
        writeLogs("error parsing file: " + e.getMessage());
        return params;
    }
    // Reached only when the whole block finished without an uncaught exception.
    params.setInit(true);
    return params;
}

    /**
     * Converts one JSON object level to string values, passing nested values through fromJson; the
     * HashMap does not keep the object's key order.
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);
            map.put(key, String.valueOf(fromJson(value)));
        }
        return map;
    }

    /**
     * JSONObject.NULL maps to Java null, objects and arrays recurse through toMap and toList so
     * nested structures convert depth-first, and other values pass through unchanged.
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if(json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if(json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    /**
     * The raw List keeps converted elements as they come, with JSON null as a null element; nested
     * maps hold strings because toMap stringifies them.
     */
    public static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            list.add(fromJson(value));
        }
        return list;
    }

    /**
     * Wraps the text as the value of a key so the tokenizer parses a JSON array literal; for input
     * ["a",2] it returns {"a","2"}. Null, non-array or malformed input returns an empty array.
     */
    public static String[] jsonArrayToStringArray(String s) {
        s =  "{key:"+s+"}";
        JSONArray jsons;
        try {
            JSONObject jObj = (JSONObject) new JSONTokener(s).nextValue();
            jsons =  jObj.getJSONArray("key");
            int jsonsLength = jsons.length();
            String[] picks = new String[jsonsLength];
            for (int i = 0; i < jsonsLength; i++) {
                String jsonString = jsons.getString(i);
                picks[i] = jsonString;
            }
            return picks;
        } catch (JSONException e) {
            return new String[]{};
        }
    }

    /**
     * Prefers the private cached file and falls back to the bundled asset if opening it throws.
     * Lines are joined without separators, which also removes the line breaks Base64.DEFAULT puts
     * into encoded output. Read errors are swallowed, so partial or empty text still goes to
     * decodeString.
     */
    static String readFromFile(Context context) {
        StringBuilder ret = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream;
            try {
                inputStream = context.openFileInput(FILE_CONFIG);
            } catch (Exception e) {
                // If the asset is also missing this throws into the outer catch, and decoding the
                // empty text yields an empty string.
                inputStream = context.getAssets().open(FILE_CONFIG);
            }
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                while ((receiveString = bufferedReader.readLine()) != null) {
                    ret.append(receiveString);
                }
            } else {
                return "";
            }
        } catch (Exception ignore) {
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ignore) {
            }
        }
        // Plain JSON text starting with '{' is returned unchanged; anything else is treated as
        // encoded.
        return decodeString(context, ret.toString());
    }

    /**
     * With a non-empty sdk_key only that key's object is kept, so the stored text no longer has
     * the sdk_key wrapper. The text is encoded with the package name as key and written with
     * MODE_PRIVATE, replacing the previous content. A JSON error happens before the file is
     * opened, so the old file is kept; all failures are logged, not thrown.
     */
    static void writeToFile(Context context, String data, String sdk_key) {
        try {
            if (sdk_key != null && !sdk_key.isEmpty()) {
                JSONObject fileJson = new JSONObject(data);
                JSONObject sdkData = fileJson.getJSONObject(sdk_key);
                data = sdkData.toString();
            }
            data = StringCoder.encode(data, context.getPackageName());
            FileOutputStream outputStream = context.openFileOutput(FILE_CONFIG, Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            try {
                outputStreamWriter.write(data);
            } finally {
                // Closing in finally flushes the writer's buffer into the file, so the encoded
                // text reaches disk even when write throws partway.
                outputStreamWriter.close();
            }
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Only the first character is checked, so null or empty input takes the decoding path; a
     * decoding failure, including one caused by null input, returns an empty string instead of
     * throwing.
     */
    static String decodeString(Context context, String data) {
        if (data != null && !data.isEmpty() && data.charAt(0) == '{'){
            return data;
        }
        String decoded = "";
        try {
            decoded = StringCoder.decode(data, context.getPackageName());
        } catch (Exception ignored) {
        }
        return decoded;
    }

    /**
     * Reversible encoding: bytes are XORed with the repeating key bytes, then Base64-wrapped, and
     * decode reverses both steps. Both directions must get the same key text, here the app's
     * package name.
     */
    static class StringCoder {

        static String encode(String toEncode, String key) {
            byte[] input;
            try {
                input = toEncode.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                input = toEncode.getBytes();
            }
            byte[] result;
            try {
                result = xorWithKey(input, key.getBytes());
                return new String(Base64.encode(result, Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With an empty key the modulo in xorWithKey divides by zero for any non-empty input;
            // that lands in the catch and an empty string is returned.
            return "";
        }

        static String decode(String encoded, String key) {
            byte[] input;
            try {
                input = encoded.getBytes("UTF-8");
            } catch (Exception e) {
                input = encoded.getBytes();
            }
            byte[] base64Decoded = new byte[0];
            try {
                // Invalid Base64 throws IllegalArgumentException; it is printed and decoding
                // continues with the empty array, producing an empty string.
                base64Decoded = Base64.decode(input, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // new String uses the platform default charset while encode used UTF-8; on Android
                // the default is UTF-8, so text round-trips.
                return new String(xorWithKey(base64Decoded, key.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Output has the input's length and the key repeats cyclically: with three key bytes,
         * input index 4 is XORed with key index 1. Applying it twice with the same key returns the
         * input.
         */
        private static byte[] xorWithKey(byte[] a, byte[] key) {
            byte[] out = new byte[a.length];
            for (int i = 0; i < a.length; i++) {
                out[i] = (byte) (a[i] ^ key[i % key.length]);
            }
            return out;
        }
    }

    /**
     * Returns true only on the first call after install or after cleanPersistanceStorage: it reads
     * FAds_init (default false), inverts it, then sets it to true. apply writes asynchronously but
     * updates the in-memory value at once, so a second call in the same process returns false.
     */
    protected static boolean initPersistanceStorage(Activity activity){
        boolean flag = false;
        if(prefs == null){
            prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
        }
        flag = !prefs.getBoolean("FAds_init", flag);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("FAds_init", true);
        prefsEditor.apply();
        return flag;
    }

    /**
     * Failures, such as a null activity while prefs is not yet open, are silently ignored.
     */
    protected static void storeBool(Activity activity, String flag, boolean value){
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(flag, value);
            prefsEditor.apply();
        }catch (Exception ignore){}
    }

    /**
     * Reports whether the key exists at all, whatever its type or value; errors report false.
     */
    protected static boolean checkIfFlagExistOnDisk(Activity activity, String flag){
        boolean flag1 = false;
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
            }
            flag1 = prefs.contains(flag);
        }catch (Exception error){
            writeLogs("checkIfFlagExistOnDisk error " + error.getLocalizedMessage());
            flag1 = false;
        }
        return  flag1;
    }

    protected static void removeKey(Activity activity, String key){
        try{
            if (prefs == null) {
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
            }
            prefs.edit().remove(key).apply();
        }catch (Exception error){
            writeLogs("removeKey error " + error.getLocalizedMessage());
        }

    }

    /**
     * Writes to fads_storage; errors are logged rather than thrown.
     */
    protected static void storeInt(Activity activity, String flag, int value){
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt(flag, value);
            prefsEditor.apply();
        }catch (Exception error){
            writeLogs("storeInt error " + error.getLocalizedMessage());
        }
    }

    /**
     * -1 stands for both a missing key and a read error, so a stored -1 looks the same as either;
     * a key holding a non-int throws and is logged here.
     */
    protected static int readInt(Activity activity, String key){
        int val = -1;
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
            }
            val = prefs.getInt(key, -1);
        }catch (Exception error){
            val = -1;
            writeLogs("readInt error " + error.getLocalizedMessage());
        }
        return  val;
    }

    /**
     * Missing keys and errors both give false; a key stored with another type throws and is
     * logged.
     */
    protected static boolean readBool(Activity activity, String flag){
        boolean flag1 = false;
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
            }
            flag1 = prefs.getBoolean(flag, false);
        }catch (Exception error){
            writeLogs("readBool error " + error.getLocalizedMessage());
        }
        return  flag1;
    }

    /**
     * Reads the app's default preferences, not fads_storage; a missing key gives an empty string.
     */
    protected static String readString(Activity activity, String key){
        String val = "";
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            val = prefs.getString(key,"");
        }catch (Exception error){
            writeLogs("readString " + error.getLocalizedMessage());
        }
        return  val;
    }

    /**
     * Writes to the default preferences; putString with a null value removes the key.
     */
    protected static void putString(Activity activity, String key, String val){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, val);
            editor.apply();
        }catch (Exception error){
            writeLogs("putString " + error.getLocalizedMessage());
        }
    }

    /**
     * Resets FAds_init so the next initPersistanceStorage returns true; commit writes
     * synchronously, unlike the apply calls elsewhere.
     */
    protected static void cleanPersistanceStorage(Activity activity){
        try{
            if(prefs == null){
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("FAds_init", false);
            prefsEditor.commit();
        }catch (Exception ignore){}
    }

    /**
     * Same store as putString; errors are ignored instead of logged.
     */
    protected static void storeCommonString(Activity activity, String key, String value){
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        }catch (Exception ignore){}

    }

    protected static void storeCommonInt(Activity activity, String key, int value){
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }catch (Exception ignore){}

    }
    /**
     * Removes the key from the default preferences, not from fads_storage.
     */
    protected static void removeCommonKey(Activity activity, String key){
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        }catch (Exception ignore){}
    }

    /**
     * Deletes only the cached file in app storage; the bundled asset remains, so readFromFile
     * falls back to it afterwards. Returns false when no file exists, the path is a directory or
     * deletion fails.
     */
    static boolean clearCache(Context context) {
        try {
            File file = new File(context.getFilesDir(), FILE_CONFIG);
            if (file.exists() && !file.isDirectory()) {
                boolean removed = file.delete();
                if (removed){
                    FAdsUtils.writeLogs("cache cleared");
                }
                return removed;
            }else{
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads display metrics once per process and caches the density; later calls do not touch the
     * activity, which must have a window manager on the first call.
     */
    protected static float getDensity(Activity activity){
        float val = density;
        if (val == 0){
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            density = displaymetrics.density;
            return density;
        }
        return val;
    }

    /**
     * Rounds to the nearest pixel: 50 dp at density 2.625 gives 131.25, which rounds to 131.
     */
    protected static int dpToPx(Activity activity, int dp){
        return Math.round(dp * (FAdsUtils.getDensity(activity) ));
    }

    /**
     * Returns the publisher revenue as a decimal string, or "0" when data is missing or reading it
     * fails. On success the listener gets the JSON pretty-printed with indent 2; on failure it
     * gets the compact form plus an error event. A null impressionData returns "0" without
     * notifying the listener.
     */
    protected static String sendImpressionData(FAdsListener processedListenerRef, ImpressionData impressionData,
                                               String adUnit) {
        String r = "0";
        String impData = null;
        if (impressionData != null) {
            try {
                impData = impressionData.getJsonRepresentation().toString(2);
                FAdsUtils.writeLogs("imp list: impression data adUnitId= " + adUnit + ":\n" + impData);
                // BigDecimal.valueOf goes through Double.toString, so 0.00125 is rendered as
                // "0.00125"; a revenue of zero gives "0.0", not "0", so only a failure triggers
                // the error event below.
                String revenue = BigDecimal.valueOf(impressionData.getPublisherRevenue().doubleValue()).toString();
                FAdsUtils.writeLogs("imp list: sendImpressionData revenue= " + revenue);

                r = revenue;
            } catch (Exception e) {
                FAdsUtils.writeLogs("imp list: Error, impression data adUnitId= " + adUnit + ":\n" + impData + ":\n" + e.getLocalizedMessage());
                impData = impressionData.getJsonRepresentation().toString();
            }
        } else {
            FAdsUtils.writeLogs("imp list: impression data not available for adUnitId= " + adUnit);
            return r;
        }
        if (processedListenerRef != null) {
            processedListenerRef.onImpressionCallbackReceived(impData);
            if(r.equals("0")) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("error", "error parsing revenue value");
                processedListenerRef.FAdsEvent("ads_error", parameters, FAdsService.FIREBASE.toString());
            }
        }
        return r;
    }

    /**
     * Reads the refresh interval in whole seconds from fads_refresh_time and returns milliseconds:
     * "30" gives 30000. A missing, empty or non-integer value such as "1.5" gives 0, as does a
     * null map.
     */
    public static long parseRefreshTime(Map<String, String> serverExtras) {
        long refreshTimeMillis = 0;
        try {
            if (serverExtras.containsKey("fads_refresh_time")) {
                final String refreshTimeSecondsString = serverExtras.get("fads_refresh_time");
                if (!TextUtils.isEmpty(refreshTimeSecondsString)) {
                    final long seconds = Long.parseLong(refreshTimeSecondsString);
                    refreshTimeMillis = seconds * 1000;
                }
            }
        } catch (Exception exception) {
        }
        return refreshTimeMillis;
    }

    /**
     * The stored string, read from the default preferences, is cleared only when it is "1" or
     * missing or empty. The almedex_ub_con_removed flag in fads_storage is set only when clearing
     * happens, so later calls skip the work; any other value leaves the flag unset and is checked
     * again next time.
     */
    public static void clearConsentValues(Activity activity){
        String saved_state_consent = FAdsUtils.readString(activity, "IABConsent_ConsentString");
        boolean consent_removed = FAdsUtils.readBool(activity, "almedex_ub_con_removed");
        if(!consent_removed){
            if(saved_state_consent.equals("1") || saved_state_consent.equals("")){
                // Passing null through putString removes the key from the default preferences.
                FAdsUtils.putString(activity, "IABConsent_ConsentString",null);
                FAdsUtils.storeBool(activity, "almedex_ub_con_removed",true);
            }
        }
    }

    /**
     * Null is rejected before matching; otherwise the pattern above decides.
     */
    public static boolean isValidUUID(final String uuid) {
        if (uuid == null) {
            return false;
        }
        return UUID_REGEX_PATTERN.matcher(uuid).matches();
    }
}
