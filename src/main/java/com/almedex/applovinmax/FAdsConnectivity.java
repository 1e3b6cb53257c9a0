/*
 * Keeps a shared label for the current network type in a static field. updateConnectionName reads
 * the active network through a lazily fetched ConnectivityManager and stores a label such as
 * "wifi" or "4g", while getConnectionName only returns the stored label, so callers see
 * "unknown_net" until an update has run. isNetworkStateConnected reads the same cached manager
 * field, so it returns false until getConnectivityManager has fetched a manager.
 */
package com.almedex.applovinmax;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import com.almedex.applovinmax.logs.LogManager;

/**
 * A static class to detect the connection type on Android.
 */
public class FAdsConnectivity {
    /**
     * Starting label, returned until updateConnectionName first runs.
     */
    private static String cachedName = "unknown_net";

    /**
     * Both parameters are ignored; synchronized with the update so a read never overlaps a write.
     */
    public static synchronized String getConnectionName(Context applicationContext,
                                                        @SuppressWarnings("unused") boolean isForced) {
        return cachedName;
    }

    @SuppressWarnings("deprecation")
    static synchronized void updateConnectionName(Context applicationContext) {
        ConnectivityManager manager = getConnectivityManager(applicationContext);
        NetworkInfo info = null;
        if (manager != null) {
            info = manager.getActiveNetworkInfo();
        }
        // A missing manager, no active network, or a network reported unavailable all give
        // "disconnected".
        if (info != null && info.isAvailable()) {
            int type = info.getType();
            int subtype = info.getSubtype();
            // type 1 is Wi-Fi, type 0 is mobile; subtypes are TelephonyManager network types
            if (type == ConnectivityManager.TYPE_WIFI) {
                cachedName = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes map to coarse labels, e.g. NETWORK_TYPE_LTE gives "4g"; every
                // matched case returns at once, so only unmatched subtypes, Wi-Fi, other types and
                // "disconnected" reach the log line at the end.
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        cachedName = "gprs";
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
                        cachedName = "unknown_net";
                        break;
                }
            } else {
                cachedName = "unknown_net";
            }
        } else {
            cachedName = "disconnected";
        }
        LogManager.Companion.writeLogs("updateTypeOfConnection : %s ", cachedName);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkStateConnected() {
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Nullable
    private static ConnectivityManager connectivityManager;

    @Nullable
    public static ConnectivityManager getConnectivityManager(Context context) {
        try {
            // Only the first context that yields a manager is used; if getSystemService returns
            // null, the lookup is retried on the next call.
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        } catch (Throwable tr) { // avoid all exceptions
            LogManager.Companion.writeLogs("getConnectivityManager error: %s ", tr.getLocalizedMessage());
        }
        return connectivityManager;
    }

    /**
     * Makes the next getConnectivityManager call look the service up again; until then
     * isNetworkStateConnected returns false.
     */
    static void clearConnectivityManager() {
        connectivityManager = null;
    }
}
