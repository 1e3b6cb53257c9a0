/*
 * Classifies the active network into a short label (wifi, gprs, 3g, 4g, 5g, unknown_net or
 * disconnected) and keeps it in a static field. updateConnectionName does the lookup and writes
 * cachedName. getConnectionName only reads it, so callers see the label from the last update. The
 * ConnectivityManager is fetched once and cached until clearConnectivityManager drops it.
 */
package com.lanbezo.admobmediation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

public class FAdsConnectivity {
    private static @Nullable ConnectivityManager connectivityManager;
    /**
     * Starting value, returned by getConnectionName until the first update.
     */
    private static String cachedName = "unknown_net";
    public static void clearConnectivityManager(){
        connectivityManager = null;
    }

    /**
     * Returns the connection name last stored by updateConnectionName.
     */
    public static synchronized String getConnectionName(Context context, boolean fromSuspend) {
        // Both arguments are ignored; no lookup happens here.
        return cachedName;
    }

    // Getting ConnectivityManager
    @Nullable
    public static ConnectivityManager getConnectivityManager(Context context) {
        // On any Throwable the cached value is returned unchanged, which may still be null.
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        } catch (Throwable e) {
            FAdsUtils.logIfDebug("getConnectivityManager error:" + e.getLocalizedMessage());
        }
        return connectivityManager;
    }

    /**
     * updateTypeOfConnection
     */
    public static synchronized void updateConnectionName(Context context) {
        // The local shadows the static field; getConnectivityManager has already stored the
        // manager there.
        @Nullable ConnectivityManager connectivityManager = getConnectivityManager(context);
        // A missing manager leads to the same "disconnected" result as having no active network.
        @Nullable NetworkInfo ni = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        if (ni != null && ni.isAvailable()) {
            int type = ni.getType();
            int subtype = ni.getSubtype();
            if (type == ConnectivityManager.TYPE_WIFI) {
                cachedName = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Known mobile types return here without logging
                switch (subtype) {
                    // Example: an LTE link sets "4g" and leaves at its return. An unlisted subtype
                    // falls to default, sets "unknown_net" and is logged.
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        cachedName = "gprs";
                        return;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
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
                }
            } else {
                // Any available type other than wifi or mobile, such as ethernet, is reported as
                // unknown_net.
                cachedName = "unknown_net";
            }
        } else {
            // No active network, or one reported unavailable.
            cachedName = "disconnected";
        }


        FAdsUtils.logIfDebug("updateTypeOfConnection : " + cachedName);
    }
}
