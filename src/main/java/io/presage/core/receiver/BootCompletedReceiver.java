/*
 * Relays each broadcast it gets to ReceiverDispatcher as id 302, gated on DexBridge.isSDKEnabled
 * for io.presage. onReceive logs, checks the gate and passes the intent to
 * LocationBridge.monitorLocationAccess. It then times onReceiveInternal between startMeasure and
 * stopMeasure calls on the StartTimeStats singleton.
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

public class BootCompletedReceiver extends BaseReceiver {
    public void onReceiveInternal(Context context, Intent intent) {
        // The id comes from getReceiverId, so a subclass overriding it would dispatch a different
        // id; the intent itself is not passed on.
        ReceiverDispatcher.dispatch(context,
                this.getReceiverId());
    }

    public BootCompletedReceiver() {
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/BootCompletedReceiver;-><init>()V");
    }

    /**
     * Reached only from the public constructor, after logConstruction has already logged once, so
     * each construction logs the same line twice before the measure starts.
     */
    private BootCompletedReceiver(StartTimeStats stats) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/BootCompletedReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/core/receiver/BootCompletedReceiver;-><init>()V");
    }

    // Runs as the argument of the chained constructor, so the log comes before it.
    private static StartTimeStats logConstruction() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/BootCompletedReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public int getReceiverId() {
        return 302;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/core/receiver/BootCompletedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // startMeasure and stopMeasure get the same descriptor string; if the SDK is disabled the
        // method ends after logging.
        if(!DexBridge.isSDKEnabled("io.presage")) return;LocationBridge.monitorLocationAccess("io.presage", intent, "onReceive");StartTimeStats.getInstance().startMeasure("io.presage","Lio/presage/core/receiver/BootCompletedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");onReceiveInternal(context, intent);StartTimeStats.getInstance().stopMeasure("Lio/presage/core/receiver/BootCompletedReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }
}
