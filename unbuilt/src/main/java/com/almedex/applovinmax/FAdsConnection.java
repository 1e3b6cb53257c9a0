/*
 * Tracks device connectivity through a static, lazily cached ConnectivityManager and a static
 * label for the current network type. Callers first obtain the manager with a Context; isConnected
 * and updateConnectionType then read the active network from it, and updateConnectionType stores
 * the label that getConnectionName returns.
 */
package com.almedex.applovinmax;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import logging.FAdsLogger;

public class FAdsConnection {

  @Nullable
  private static ConnectivityManager connectivityManager;
  /**
   * Holds one of "wifi", "gprs", "3g", "4g", "5g", "unknown_net" or "disconnected"; starts as
   * "unknown_net" until updateConnectionType runs.
   */
  private static String connectionName = "unknown_net";

  static void clearManager() {
    connectivityManager = null;
  }

  /**
   * Returns false until getConnectivityManager has cached a manager, or after clearManager.
   */
  public static boolean isConnected() {
    NetworkInfo networkInfo = connectivityManager != null ? connectivityManager
        .getActiveNetworkInfo() : null;
    return networkInfo != null && networkInfo.isConnected();
  }

  @Nullable
  public static ConnectivityManager getConnectivityManager(Context context) {
    try {
      if (connectivityManager == null) {
        connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      }
    } catch (Throwable e) {
      FAdsLogger.INSTANCE.log("getConnectivityManager error: %s ", e.getLocalizedMessage());
    }
    return connectivityManager;
  }

  static synchronized void updateConnectionType(Context context) {
    NetworkInfo networkInfo = null;
    ConnectivityManager manager = getConnectivityManager(context);
    if (manager != null) {
      networkInfo = manager.getActiveNetworkInfo();
    }
    // Both no network and an unavailable one count as "disconnected".
    if (networkInfo != null && networkInfo.isAvailable()) {
      int networkType = networkInfo.getType();
      int subType = networkInfo.getSubtype();
      if (networkType == ConnectivityManager.TYPE_WIFI) {
        connectionName = "wifi";
      } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
        // Buckets cellular subtypes by generation, e.g. NETWORK_TYPE_LTE or NETWORK_TYPE_IWLAN
        // gives "4g" and NETWORK_TYPE_NR gives "5g".
        switch (subType) {
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_1xRTT:
            connectionName = "gprs";
            // Recognized mobile subtypes return here, so the log line below is reached only for
            // wifi, unknown or disconnected results.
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
            connectionName = "3g";
            return;
          case TelephonyManager.NETWORK_TYPE_LTE:
          case TelephonyManager.NETWORK_TYPE_IWLAN:
            connectionName = "4g";
            return;
          case TelephonyManager.NETWORK_TYPE_NR:
            connectionName = "5g";
            return;
          case TelephonyManager.NETWORK_TYPE_UNKNOWN:
          default:
            connectionName = "unknown_net";
            break;
        }
      } else {
        connectionName = "unknown_net";
      }
    } else {
      connectionName = "disconnected";
    }
    FAdsLogger.INSTANCE.log("updateTypeOfConnection : %s ", connectionName);
  }

  public static synchronized String getConnectionName(Context context, boolean update) {
    // Returns the value stored by the last updateConnectionType call without querying the system.
    return connectionName;
  }
}
