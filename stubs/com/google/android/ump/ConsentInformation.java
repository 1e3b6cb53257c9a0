// Stand-in for Google's UMP ConsentInformation (the consent service can't be had here): the user's
// consent status, kept in the app's preferences; consent is required inside the EEA (the debug
// geography, or the system property ump.geography=EEA), not elsewhere.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * The update makes no network request and never calls the failure listener, and a debug geography
 * applies on any device; Google's UMP asks its servers, reports errors to that listener, and
 * applies a debug geography only to test devices whose hashed id is added.
 */
public class ConsentInformation {
    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static ConsentInformation instance;
    private final SharedPreferences preferences;
    final SharedPreferences tcf;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
        tcf = PreferenceManager.getDefaultSharedPreferences(context);
    }

    static synchronized ConsentInformation of(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context.getApplicationContext());
        }
        return instance;
    }

    public int getConsentStatus() {
        return preferences.getInt("status", ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        preferences.edit().putInt("status", status).apply();
    }

    public boolean isConsentFormAvailable() {
        return preferences.getBoolean("form", false);
    }

    /** Answers on a later main-looper turn. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConsentDebugSettings debug = parameters.getConsentDebugSettings();
            boolean eea = debug != null && debug.geography != ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                    ? debug.geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                    : "EEA".equalsIgnoreCase(System.getProperty("ump.geography"));
            preferences.edit().putBoolean("form", eea).apply();
            if (!eea) {
                setConsentStatus(ConsentStatus.NOT_REQUIRED);
            } else if (getConsentStatus() != ConsentStatus.OBTAINED) {
                setConsentStatus(ConsentStatus.REQUIRED);
            }
            success.onConsentInfoUpdateSuccess();
        });
    }

    /** Forgets the consent and the TCF keys the form wrote. */
    public void reset() {
        preferences.edit().clear().apply();
        SharedPreferences.Editor editor = tcf.edit();
        for (String key : tcf.getAll().keySet()) {
            if (key.startsWith("IABTCF_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
