/*
 * Tracks the device's current network type as a short label such as "wifi", "4g" or
 * "disconnected". updateConnectionName reads the active network through a lazily cached
 * ConnectivityManager and stores the label in a static field. getConnectionName only returns that
 * stored label, so it stays "unknown_net" until an update runs.
 */
package com.almedex.admobmediation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

public class FAdsConnectivity {

    @Nullable
    private static ConnectivityManager connectivityManager;
    /**
     * Starts as "unknown_net"; updateConnectionName is the only code here that changes it.
     */
    private static String cachedName = "unknown_net";

    /**
     * The next getConnectivityManager call then fetches the system service again.
     */
    static void clearConnectivityManager() {
        connectivityManager = null;
    }

    /**
     * Both arguments are ignored; the result is just the last value written by
     * updateConnectionName.
     */
    public static synchronized String getConnectionName(Context context, boolean forceByOnReceive) {
        return cachedName;
    }

    @Nullable
    public static ConnectivityManager getConnectivityManager(Context context) {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        } catch (Throwable throwable) {
            // On failure the cached field is returned as it stands, which may be null, and
            // updateConnectionName then reports "disconnected".
            FAdsUtils.writeLogs("getConnectivityManager error:" + throwable.getLocalizedMessage());
        }
        return connectivityManager;
    }

    public static synchronized void updateConnectionName(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }

        // A missing manager, no active network and an unavailable network all give "disconnected".
        if (networkInfo != null && networkInfo.isAvailable()) {
            int type = networkInfo.getType();
            int subType = networkInfo.getSubtype();

            if (type == ConnectivityManager.TYPE_WIFI) {
                cachedName = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Recognized mobile types return without logging
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        cachedName = "gprs";
                        // These return statements skip the log call at the end, so listed mobile
                        // subtypes are never logged, while wifi, unknown and disconnected results
                        // are.
                        return;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        cachedName = "3g";
                        return;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        cachedName = "4g";
                        return;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        cachedName = "5g";
                        return;
                    default:
                        // Mobile subtypes not listed above end up here and, unlike the listed
                        // ones, reach the log call.
                        cachedName = "unknown_net";
                        break;
                }
            } else cachedName = "unknown_net";

        } else {
            cachedName = "disconnected";
        }

        FAdsUtils.writeLogs("updateTypeOfConnection : " + cachedName);
    }

}
