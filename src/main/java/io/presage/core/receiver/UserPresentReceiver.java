/*
 * Relays each broadcast to ReceiverDispatcher.dispatchCode with the literal 400, after the same
 * io.presage enabled check, LocationBridge call and StartTimeStats timing the other receivers use.
 * Unlike them it extends BroadcastReceiver directly and has no getReceiverId.
 */
package io.presage.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.LocationBridge;
import com.safedk.android.utils.Logger;

import io.presage.core.ReceiverDispatcher;

public class UserPresentReceiver extends BroadcastReceiver {
    public UserPresentReceiver() {
        // logConstruction runs before the private constructor, giving two identical log lines,
        // then a measure start, then the stopMeasure on the next line.
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/UserPresentReceiver;-><init>()V");
    }

    private UserPresentReceiver(StartTimeStats stats) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/UserPresentReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/core/receiver/UserPresentReceiver;-><init>()V");
    }

    // Runs as the argument of the chained constructor, so the log comes before it.
    private static StartTimeStats logConstruction() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/UserPresentReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/UserPresentReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // Calls onReceiveInternal, declared below, only when the SDK check passes; a disabled SDK
        // leaves the broadcast unhandled after one log line.
        if(!DexBridge.isSDKEnabled("io.presage")) return;LocationBridge.monitorLocationAccess("io.presage", intent, "onReceive");StartTimeStats.getInstance().startMeasure("io.presage","Lio/presage/core/receiver/UserPresentReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");onReceiveInternal(context, intent);StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/UserPresentReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }

    public void onReceiveInternal(Context context, Intent intent) {
        // Calls dispatchCode, not dispatch, with 400 hard-coded here instead of returned from a
        // getReceiverId method; the intent is not passed.
        ReceiverDispatcher.dispatchCode(context, 400);
    }
}
