package com.mibefen.sdk.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import sdk.internal.core.ThrowableFormatter;
import sdk.internal.core.ValueBox;
import sdk.internal.core.ErrorLogger;
import sdk.internal.core.LogType;
import sdk.internal.core.FileUtils;
import sdk.internal.core.LogReporter;
import sdk.internal.core.AdsConfig;

/**
 * Thin wrapper over one SharedPreferences file and one files directory. All state is static, so
 * every instance shares the same prefs, editor and path.
 */
public class AHStorage {

    // Fields.
    public static AHStorage instance;

    public static AdsConfig helper;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    // Constructors.
    @SuppressLint("CommitPrefEdits")
    public AHStorage(@NonNull Context context) {
        // Each new instance overwrites the static prefs, editor and path for every caller,
        // including earlier instances.
        prefs = context.getSharedPreferences("com_geoedge_storage", Context.MODE_PRIVATE);
        // One editor is reused for every save. An apply or commit writes whatever any caller has
        // staged on it.
        editor = prefs.edit();
        filesPath = context.getFilesDir() + "/GEFiles";
    }

    // Management.
    public static AHStorage getInstance(@NonNull Context context) {

        // Lazy and unsynchronized. The first caller's context wins, and helper is set only on this
        // path.
        if (instance == null) {
            instance = new AHStorage.Builder(context).build();
            helper = AdsConfig.getInstance(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    @NonNull
    public static AHStorage getInstance() {
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    @NonNull
    public static AdsConfig getHelper() {
        return helper;
    }

    /**
     * Set by the constructor to the app files directory plus "/GEFiles". It is null before the
     * first instance is built.
     */
    public static String filesPath;

    // Module specific.
    public void saveString(@NonNull String key, String value) {

        // apply writes to disk asynchronously, but reads through prefs see the new value at once.
        editor.putString(key, value).apply();
    }

    public void saveStringNow(@NonNull String key, String value) {

        // commit blocks until the write finishes. Use it when the value must be on disk before the
        // next step.
        editor.putString(key, value).commit();
    }

    public void saveBoolean(@NonNull String key, boolean value) {

        editor.putBoolean(key, value).apply();
    }

    public void saveLong(@NonNull String key, long value) {

        editor.putLong(key, value).apply();
    }

    /**
     * A null object stores a null string, which removes the key. Only JsonIOException is caught;
     * other exceptions reach the caller.
     */
    public <T> void saveObject(@NonNull String key, T object, @NonNull Type type) {

        try {
            if (object == null) {
                editor.putString(key, null).apply();
                return;
            }

            Gson gson = new GsonBuilder().create();
            saveString(key, gson.toJson(object, type));
        } catch (JsonIOException JsonIOException) {
            ErrorLogger.log(JsonIOException);
        }
    }

    /**
     * Convert to hash map and convert to type of map, before saving.
     *
     * @param key        of saved data.
     * @param map        to save.
     * @param keyClass   of map.
     * @param valueClass of map.
     * @param <K>        save to be of map.
     * @param <V>        save to be of map.
     */
    public <K, V> void saveMap(String key, Map<K, V> map, Class<K> keyClass, Class<V> valueClass) {

        // Built from runtime classes because the generic types are erased. For example, String and
        // Long give Map<String, Long>.
        Type mapType = TypeToken.getParameterized(Map.class, keyClass, valueClass).getType();
        // A map that is not a HashMap is copied into one before serializing.
        Map<K, V> source = map instanceof HashMap ? map : new HashMap(map);
        saveObject(key, source, mapType);
    }

    /**
     * Create box and save it as object.
     *
     * @param key         of saved data.
     * @param valueToSave to save.
     * @param <I>         save to be of box.
     */
    public <I> void saveBox(@NonNull String key, @NonNull ValueBox<I> valueToSave) {

        try {
            TypeToken<ValueBox<I>> valueBoxType = new TypeToken<ValueBox<I>>() {
            };

            saveObject(key, valueToSave, valueBoxType.getType());
        } catch (RuntimeException e) {
            ErrorLogger.log(e);
        }
    }

    public void saveDouble(@NonNull String key, @Nullable Double value) {

        // A null value is stored as 0.
        if (value == null)
            value = 0D;
        // Stored as a float and read back with getFloat. For example, 123456789.0 comes back as
        // 123456792.
        editor.putFloat(key, value.floatValue()).apply();
    }

    @Nullable
    public String getString(@NonNull String key, String defaultValue) {

        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(@NonNull String key, boolean defaultValue) {

        return prefs.getBoolean(key, defaultValue);
    }

    public float getFloat(@NonNull String key, float defaultValue) {

        return prefs.getFloat(key, defaultValue);
    }

    public long getLong(@NonNull String key, long defaultValue) {

        return prefs.getLong(key, defaultValue);
    }

    /**
     * remove value.
     *
     * @param key to remove.
     */
    public void remove(@NonNull String key) {

        editor.remove(key).apply();
    }

    /**
     * remove all values.
     *
     * @param keys for removal.
     */
    public void removeAll(String... keys) {

        // An empty call stages nothing and skips apply. All keys are staged first, then written by
        // a single apply.
        if (keys.length < 1) return;

        for (String key : keys) editor.remove(key);

        editor.apply();
    }

    /**
     * Return object of type box.
     *
     * @param key                  to get data.
     * @param expectedResultsClass of box , should be class of the real expected class when retrieving.
     * @param <T>                  expected result class.
     * @return return {@link ValueBox}.
     */
    @NonNull
    public <T> ValueBox<T> getObject(String key, Class<T> expectedResultsClass) {

        // Returned unchanged when the key is missing or parsing fails, so callers get an empty
        // box.
        ValueBox<T> returnValue = new ValueBox<>();

        try {
            try {
                Gson gson = new GsonBuilder().create();

                String gsonData = prefs.getString(key, null);

                if (gsonData == null) return returnValue;

                // Builds ValueBox<expectedResultsClass> at runtime. For example, String.class
                // gives ValueBox<String>.
                returnValue = gson.fromJson(gsonData, $Gson$Types.newParameterizedTypeWithOwner(null, ValueBox.class, expectedResultsClass));
            } catch (JsonSyntaxException | JsonIOException JsonIOException) {

                // Repeats the same parse on the same string. A second failure goes to the outer
                // catch, which logs it and returns the empty box.
                Gson gson = new GsonBuilder().create();
                String gsonData = prefs.getString(key, null);

                if (gsonData == null) return returnValue;

                returnValue = gson.fromJson(gsonData, $Gson$Types.newParameterizedTypeWithOwner(null, ValueBox.class, expectedResultsClass));
            }
        } catch (RuntimeException e) {

            ErrorLogger.log(e);
            LogReporter.report(LogType.DEBUG, ThrowableFormatter.format(e));
        }

        return returnValue;
    }

    /**
     * Get map with data.
     *
     * @param key        to get data.
     * @param keyClass   of map.
     * @param valueClass of map.
     * @param <K>        get map of type.
     * @param <V>        get map of type.
     * @return return map as {@link Map}.
     */
    public <K, V> Map<K, V> getMap(String key, Class<K> keyClass, Class<V> valueClass) {

        java.util.Map<K, V> returnValue = new java.util.HashMap<>();

        try {
            Gson gson = new GsonBuilder().create();

            String gsonData = prefs.getString(key, null);

            if (gsonData == null) return returnValue;

            returnValue = gson.fromJson(gsonData, $Gson$Types.newParameterizedTypeWithOwner(null, java.util.HashMap.class, keyClass, valueClass));
        } catch (com.google.gson.JsonSyntaxException JsonSyntaxException) {

            // Repeats the same parse. A second JsonSyntaxException is logged and the empty map is
            // returned, as in getObject.
            Gson gson = new GsonBuilder().create();
            String gsonData = prefs.getString(key, null);

            if (gsonData == null) return returnValue;

            try {
                returnValue = gson.fromJson(gsonData, $Gson$Types.newParameterizedTypeWithOwner(null, java.util.HashMap.class, keyClass, valueClass));
            } catch (com.google.gson.JsonSyntaxException e) {
                ErrorLogger.log(e);
            }
        }

        return returnValue;
    }

    /**
     * @param key to check contains on.
     * @return true/false key exist on storage.
     */
    public boolean contains(String key) {

        return prefs.contains(key);
    }

    public void importFile(String fileName, String content, String successKey, String timestampKey) {

        // Flags are written only when the write succeeds. A failed write leaves the earlier flags
        // as they were.
        if (FileUtils.writeFile(filesPath, content, fileName)) {
            saveBoolean(successKey, true);
            saveLong(timestampKey, System.currentTimeMillis());
        }
    }

    @NonNull
    public String readFile(@NonNull String fileName, @NonNull String storageSuccessKey) {

        // Returns "" when the read fails.
        String config = "";

        try {
            config = FileUtils.readFile(filesPath, fileName);
        } catch (Exception e) {
            // Reports corruption only if an import was recorded earlier. A file that was never
            // imported is only logged.
            if (getBoolean(storageSuccessKey, false))
                LogReporter.report(LogType.FILE_CORRUPTED, "Couldn't read local file: '" + filesPath + "/" + fileName + "'" + "\n" + e.getMessage());

            ErrorLogger.log(e);
        }

        return config;
    }

    // Builder.
    public static class Builder {
        // Fields.
        public final WeakReference<Context> contextRef;

        // Constructors.
        public Builder(@NonNull Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            // Holds the application context weakly, so no Activity is retained. The null check has
            // to come before getApplicationContext.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
        }

        // Communication.
        public AHStorage build() {
            // If the reference has been cleared, the constructor receives null and fails on
            // getSharedPreferences.
            return new AHStorage(contextRef.get());
        }
    }

}
