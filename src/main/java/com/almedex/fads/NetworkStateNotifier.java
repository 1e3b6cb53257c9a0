/*
 * Hands the recomputation of the connection name to a background task, so the calling thread does
 * not wait on it.
 */
package com.almedex.fads;

import android.content.Context;

import com.almedex.admobmediation.FAdsConnectivity;
import com.almedex.applovinmax.FadsTasksManager;

/**
 * Refreshes the connection name that events carry, on the background thread.
 */
final class NetworkStateNotifier {

    static void updateNetworkState(Context context, boolean forced) {
        // The task captures only the application context, so it does not keep an Activity alive.
        final Context applicationContext = context.getApplicationContext();
        FadsTasksManager.getInstance().executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                FAdsConnectivity.updateConnectionName(applicationContext);
            }
        });
    }
}
