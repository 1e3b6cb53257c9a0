/*
 * Listens for connectivity broadcasts and passes each one to NetworkStateHandler as an offline
 * flag. The receiver instance lives in a static field shared by register and unregister, so
 * unregister does nothing until register has run.
 */
package com.almedex.applovinmax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class FAdsNetworkManager extends BroadcastReceiver {
    private static FAdsNetworkManager kInstance = null;
    public static void register(Context context) {
        // Each call creates a fresh receiver and overwrites the stored one, so unregister reaches
        // only the most recent registration.
        kInstance = new FAdsNetworkManager();
        context.registerReceiver(kInstance, kInstance.createIntentFilter());
    }

    public static void unregister(Context context) {
        if (kInstance != null) {
            context.unregisterReceiver(kInstance);
        }
    }

    public IntentFilter createIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
       // Offline when the broadcast reports no connectivity.
       boolean oofline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
       NetworkStateHandler.handleNetworkChange(context, oofline);
    }
}
