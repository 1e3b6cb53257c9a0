/*
 * Forwards broadcasts to ReceiverDispatcher as id 305 through onReceiveInternal, which onReceive
 * calls only after the io.presage enabled check passes. StartTimeStats timing brackets both the
 * dispatch and the object's construction.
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

public class EventReminderReceiver extends BaseReceiver {
    public void onReceiveInternal(Context context, Intent intent) {
        // The intent argument is ignored here; the dispatcher learns only the id from
        // getReceiverId.
        ReceiverDispatcher.dispatch(context, this.getReceiverId());
    }

    public EventReminderReceiver() {
        this(logConstruction());
        // Runs after the chained constructor has logged twice and begun a measure; the key here
        // lacks the io.presage| prefix used at the start.
        StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/EventReminderReceiver;-><init>()V");
    }

    private EventReminderReceiver(StartTimeStats stats) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/EventReminderReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/core/receiver/EventReminderReceiver;-><init>()V");
    }

    // Runs as the argument of the chained constructor, so the log comes before it.
    private static StartTimeStats logConstruction() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/EventReminderReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public int getReceiverId() {
        // The receivers that call ReceiverDispatcher.dispatch use 302 to 308, one value each.
        return 305;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/EventReminderReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // When DexBridge.isSDKEnabled is false the receiver returns after logging, so the
        // broadcast is neither monitored nor dispatched.
        if(!DexBridge.isSDKEnabled("io.presage")) return;LocationBridge.monitorLocationAccess("io.presage", intent, "onReceive");StartTimeStats.getInstance().startMeasure("io.presage","Lio/presage/core/receiver/EventReminderReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");onReceiveInternal(context, intent);StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/EventReminderReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }
}
