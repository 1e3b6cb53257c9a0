/*
 * Delivers broadcasts to ReceiverDispatcher as id 307 while DexBridge reports the io.presage SDK
 * enabled. onReceive logs, checks that gate, monitors the intent and times onReceiveInternal. The
 * constructors log and time object creation the same way.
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

public class PackageFullyRemovedReceiver extends BaseReceiver {
    public void onReceiveInternal(Context context, Intent intent) {
        // Nothing from the intent is passed along; the dispatcher gets only the context and the id
        // 307.
        ReceiverDispatcher.dispatch(context, this.getReceiverId());
    }

    public PackageFullyRemovedReceiver() {
        // The argument expression runs first, so its log precedes the private constructor's own
        // log and measure start; stopMeasure here runs last.
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/PackageFullyRemovedReceiver;-><init>()V");
    }

    private PackageFullyRemovedReceiver(StartTimeStats stats) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/PackageFullyRemovedReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/core/receiver/PackageFullyRemovedReceiver;-><init>()V");
    }

    // Runs as the argument of the chained constructor, so the log comes before it.
    private static StartTimeStats logConstruction() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/PackageFullyRemovedReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public int getReceiverId() {
        // Read by onReceiveInternal on every dispatch; the value is fixed, so every instance
        // dispatches 307.
        return 307;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/PackageFullyRemovedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // Start and stop use the same descriptor string; an exception from onReceiveInternal
        // propagates without reaching stopMeasure.
        if(!DexBridge.isSDKEnabled("io.presage")) return;LocationBridge.monitorLocationAccess("io.presage", intent, "onReceive");StartTimeStats.getInstance().startMeasure("io.presage","Lio/presage/core/receiver/PackageFullyRemovedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");onReceiveInternal(context, intent);StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/PackageFullyRemovedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }
}
