/*
 * Passes each broadcast on to ReceiverDispatcher with id 308, skipping all work when DexBridge
 * reports the io.presage SDK disabled. Dispatch and construction are each bracketed by
 * StartTimeStats calls.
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

public class TimeSetReceiver extends BaseReceiver {
    public void onReceiveInternal(Context context, Intent intent) {
        // Only the receiver id is sent; the intent's contents do not reach the dispatcher.
        ReceiverDispatcher.dispatch(context, this.getReceiverId());
    }

    public TimeSetReceiver() {
        // Construction order: logConstruction logs and returns the StartTimeStats singleton, the
        // private constructor logs and calls startMeasureIfSDKEnabled, then this line calls
        // stopMeasure.
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/TimeSetReceiver;-><init>()V");
    }

    private TimeSetReceiver(StartTimeStats stats) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/TimeSetReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/core/receiver/TimeSetReceiver;-><init>()V");
    }

    // Runs as the argument of the chained constructor, so the log comes before it.
    private static StartTimeStats logConstruction() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/TimeSetReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public int getReceiverId() {
        // Fixed per class; onReceiveInternal relays it as-is.
        return 308;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/TimeSetReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // After the early return each step runs in sequence: LocationBridge check, startMeasure,
        // dispatch, stopMeasure; nothing is caught.
        if(!DexBridge.isSDKEnabled("io.presage")) return;LocationBridge.monitorLocationAccess("io.presage", intent, "onReceive");StartTimeStats.getInstance().startMeasure("io.presage","Lio/presage/core/receiver/TimeSetReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");onReceiveInternal(context, intent);StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/TimeSetReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }
}
