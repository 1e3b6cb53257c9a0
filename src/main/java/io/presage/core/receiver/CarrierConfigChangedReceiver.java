/*
 * Hands each received broadcast to ReceiverDispatcher under id 304 when DexBridge says the
 * io.presage SDK is enabled. Both construction and onReceive are timed through StartTimeStats,
 * with debug logs written before each step.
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

public class CarrierConfigChangedReceiver extends BaseReceiver {
    public void onReceiveInternal(Context context, Intent intent) {
        // Sends only the context and getReceiverId's value; nothing from the intent reaches the
        // dispatcher, so every broadcast delivered here is handled alike.
        ReceiverDispatcher.dispatch(context, this.getReceiverId());
    }

    public CarrierConfigChangedReceiver() {
        // logConstruction runs before the chained constructor, which logs again and calls
        // DexBridge.startMeasureIfSDKEnabled; the stop call below has no SDK check of its own.
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/CarrierConfigChangedReceiver;-><init>()V");
    }

    private CarrierConfigChangedReceiver(StartTimeStats stats) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/CarrierConfigChangedReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/core/receiver/CarrierConfigChangedReceiver;-><init>()V");
    }

    // Runs as the argument of the chained constructor, so the log comes before it.
    private static StartTimeStats logConstruction() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/CarrierConfigChangedReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public int getReceiverId() {
        return 304;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/CarrierConfigChangedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // Steps run in order: log, enabled check with early return, location monitoring of the
        // intent, start measure, dispatch, stop measure; a throw from dispatch leaves stopMeasure
        // uncalled.
        if(!DexBridge.isSDKEnabled("io.presage")) return;LocationBridge.monitorLocationAccess("io.presage", intent, "onReceive");StartTimeStats.getInstance().startMeasure("io.presage","Lio/presage/core/receiver/CarrierConfigChangedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");onReceiveInternal(context, intent);StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/CarrierConfigChangedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }
}
