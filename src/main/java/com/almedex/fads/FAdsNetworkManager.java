/*
 * Forwards each connectivity-change broadcast to NetworkStateNotifier through one statically held
 * receiver that register creates and unregister removes.
 */
package com.almedex.fads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class FAdsNetworkManager extends BroadcastReceiver  {

    /**
     * Holds the receiver that unregister will remove; null when none is registered.
     */
    private static FAdsNetworkManager receiver = null;

    public static void register(final Context context) {
        receiver = new FAdsNetworkManager();
        context.registerReceiver(receiver, receiver.createIntentFilter());
    }

    public static void unregister(final Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so a second unregister call skips unregisterReceiver.
            receiver = null;
        }
    }

    public IntentFilter createIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so every connectivity broadcast triggers the same update.
        NetworkStateNotifier.updateNetworkState(context, true);
    }
}
