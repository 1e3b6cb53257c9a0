/*
 * Turns each broadcast into a ReceiverDispatcher.dispatch call with id 306, provided DexBridge
 * reports the io.presage SDK enabled. The call is wrapped in a StartTimeStats measure.
 * Construction goes through logConstruction, a private constructor and a final stopMeasure.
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

public class NextAlarmClockChangedReceiver extends BaseReceiver {
    public void onReceiveInternal(Context context, Intent intent) {
        // Reads the id through getReceiverId, so an override in a subclass changes what is
        // dispatched; the intent is not forwarded.
        ReceiverDispatcher.dispatch(context, this.getReceiverId());
    }

    public NextAlarmClockChangedReceiver() {
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/NextAlarmClockChangedReceiver;-><init>()V");
    }

    /**
     * The StartTimeStats argument only selects this overload; the body logs and calls
     * DexBridge.startMeasureIfSDKEnabled with a key of io.presage, a bar, and the descriptor.
     */
    private NextAlarmClockChangedReceiver(StartTimeStats stats) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/NextAlarmClockChangedReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/core/receiver/NextAlarmClockChangedReceiver;-><init>()V");
    }

    // Runs as the argument of the chained constructor, so the log comes before it.
    private static StartTimeStats logConstruction() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/NextAlarmClockChangedReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public int getReceiverId() {
        return 306;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/NextAlarmClockChangedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // LocationBridge.monitorLocationAccess receives the raw intent before timing starts, so it
        // runs for every broadcast that passes the enabled check.
        if(!DexBridge.isSDKEnabled("io.presage")) return;LocationBridge.monitorLocationAccess("io.presage", intent, "onReceive");StartTimeStats.getInstance().startMeasure("io.presage","Lio/presage/core/receiver/NextAlarmClockChangedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");onReceiveInternal(context, intent);StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/NextAlarmClockChangedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }
}
