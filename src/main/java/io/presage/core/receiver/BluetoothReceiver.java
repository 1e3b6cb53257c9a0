/*
 * Forwards each received broadcast to ReceiverDispatcher with id 303 from getReceiverId, but only
 * while DexBridge reports the io.presage SDK enabled. The dispatch is preceded by a LocationBridge
 * check on the intent and bracketed by a StartTimeStats measure.
 */
package io.presage.core.receiver;

import android.content.Context;
import android.content.Intent;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.LocationBridge;
import com.safedk.android.utils.Logger;

import io.presage.core.ReceiverDispatcher;
import io.presage.core.BaseReceiver;

public class BluetoothReceiver extends BaseReceiver {
    /**
     * Only the context and the id reach the dispatcher; the intent's action and extras are not
     * forwarded.
     */
    public void onReceiveInternal(Context context, Intent intent) {
        ReceiverDispatcher.dispatch(context, this.getReceiverId());
    }

    public BluetoothReceiver() {
        // Construction runs in this order: logConstruction logs, then the private constructor logs
        // and calls startMeasureIfSDKEnabled with io.presage, a bar and the descriptor, then the
        // next line calls stopMeasure with the bare descriptor.
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/BluetoothReceiver;-><init>()V");
    }

    private BluetoothReceiver(StartTimeStats stats) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/BluetoothReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/core/receiver/BluetoothReceiver;-><init>()V");
    }

    // Runs as the argument of the chained constructor, so the log comes before it.
    private static StartTimeStats logConstruction() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/BluetoothReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public int getReceiverId() {
        return 303;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/BluetoothReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // A disabled SDK returns right after the log, so nothing is monitored, timed or
        // dispatched; an exception from onReceiveInternal would skip stopMeasure.
        if(!DexBridge.isSDKEnabled("io.presage")) return;LocationBridge.monitorLocationAccess("io.presage", intent, "onReceive");StartTimeStats.getInstance().startMeasure("io.presage","Lio/presage/core/receiver/BluetoothReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");onReceiveInternal(context, intent);StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/BluetoothReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }
}
