/*
 * Caches a ConnectivityManager and the last detected network type in static fields.
 * updateConnectionType classifies the active network as disconnected, wifi, a mobile generation or
 * unknown_net, and stores the result. getConnectionType only returns that stored value, so it is
 * "unknown_net" until the first update and stale between updates. isNetworkConnected reads only
 * the cached manager, so it answers false until getConnectivityManager or updateConnectionType has
 * created one.
 */
package com.lanbezo.applovinmax;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import logging.Logger;

public  abstract class NetworkState {
    private static    ConnectivityManager connectivityManager;
    private static    String networkType = "unknown_net";

        public static ConnectivityManager getConnectivityManager(Context context) {
            try {
                if (connectivityManager == null) {
                    // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. The manager
                    // from the first successful call is kept until resetConnectivityManager, so
                    // later context arguments are not used.
                    connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                }
            } catch (Throwable e) {
                // On failure the previously cached manager is returned, which may be null.
                Logger.Default.printLog("getConnectivityManager error: %s ", new Object[]{e.getLocalizedMessage()});
            }
            return connectivityManager;
        }

        public static boolean isNetworkConnected() {
            NetworkInfo networkInfo = null;
            boolean isConnected = false;

            // No lookup is made here; a missing manager simply counts as not connected.
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }

            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
            }

            return isConnected;
        }

            /**
             * After this call, isNetworkConnected returns false until a manager is fetched again.
             */
            public static void resetConnectivityManager() {
                connectivityManager = null;
            }



        /**
         * Synchronized on the class, as is getConnectionType, so a read never sees the type
         * halfway through an update.
         */
        public static synchronized void  updateConnectionType(
                Context context) {

            NetworkInfo activeNetwork = null;
            ConnectivityManager cm = getConnectivityManager(context);

            if(cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }


            // The test uses isAvailable, not isConnected, so a network that is available but not
            // yet connected is still classified by its type.
            if (activeNetwork == null || !activeNetwork.isAvailable()) {
                networkType = "disconnected";
            } else {
                int type = activeNetwork.getType();
                int subType = activeNetwork.getSubtype();

                // A type that is neither wifi nor mobile, for example Ethernet, ends as
                // "unknown_net".
                if (type == ConnectivityManager.TYPE_WIFI) {
                    networkType = "wifi";
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    // Known mobile generations return without logging
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            networkType = "gprs";
                            return;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            networkType = "3g";
                            return;

                        case TelephonyManager.NETWORK_TYPE_LTE:
                        // IWLAN is grouped with LTE under "4g".
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            networkType = "4g";
                            return;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            networkType = "5g";
                            return;
                        // An unrecognized mobile subtype falls through to "unknown_net" and is
                        // logged.
                        default:
                            networkType = "unknown_net";
                            break;
                    }
                } else {
                    networkType = "unknown_net";
                }
            }
            // Reached only for disconnected, wifi, non-mobile networks and unrecognized mobile
            // subtypes.
            Logger.Default.printLog("updateTypeOfConnection : %s ", new Object[]{networkType});
        }

        /**
         * Returns the value stored by the last updateConnectionType, without querying the system.
         */
        public static synchronized String getConnectionType(Context context,  boolean isConnected) {
            return networkType;
        }
}
