package com.almedex.applovinmax;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.Nullable;

import com.almedex.applovinmax.logs.LogManager;

/**
 * A static class to detect the connection type on Android.
 */
public class FAdsConnectivity {
    /**
     * Holds "unknown_net" until updateConnectionName runs. It is read and written only under the
     * class lock.
     */
    private static String cachedName = "unknown_net";

    /**
     * Never queries the system. Both arguments are unused and the last computed name is returned.
     */
    public static synchronized String getConnectionName(Context applicationContext,
                                                        @SuppressWarnings("unused") boolean isForced) {
        return cachedName;
    }

    @SuppressWarnings("deprecation")
    static synchronized void updateConnectionName(Context applicationContext) {
        // A null manager or no active network leads to "disconnected".
        ConnectivityManager manager = getConnectivityManager(applicationContext);
        NetworkInfo info = null;
        if (manager != null) {
            info = manager.getActiveNetworkInfo();
        }
        // This checks isAvailable, not isConnected, so an available but unconnected network still
        // gets a type name.
        if (info != null && info.isAvailable()) {
            int type = info.getType();
            int subtype = info.getSubtype();
            // type 1 is Wi-Fi, type 0 is mobile; subtypes are TelephonyManager network types
            if (type == 1) {
                cachedName = "wifi";
            } else if (type == 0) {
                // Mobile cases that match return early and skip the log line below. Only wifi,
                // unknown and disconnected results are logged.
                switch (subtype) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        cachedName = "gprs";
                        return;
                    case 3:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                    case 17:
                        cachedName = "3g";
                        return;
                    case 13:
                    case 18:
                        cachedName = "4g";
                        return;
                    case 20:
                        cachedName = "5g";
                        return;
                    default:
                        // Unlisted subtypes, for example 0 or 19, fall through to the log line.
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
        // Uses only the cached manager: if getConnectivityManager was never called or was cleared,
        // this returns false.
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
            // Fetched once and reused, so the context matters only on the first successful call. A
            // failure leaves the field null and the next call retries.
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        } catch (Throwable tr) { // avoid all exceptions
            LogManager.Companion.writeLogs("getConnectivityManager error: %s ", tr.getLocalizedMessage());
        }
        return connectivityManager;
    }

    static void clearConnectivityManager() {
        // The next getConnectivityManager call fetches it again.
        connectivityManager = null;
    }
}
