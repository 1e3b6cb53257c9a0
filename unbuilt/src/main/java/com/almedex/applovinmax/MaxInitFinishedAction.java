/*
 * Finishes SDK startup for the manager that built the callback: it releases delayed tasks held
 * since initRewardedLoader when the manager is not yet initialized, applies the init and post-init
 * SDK settings, then calls the manager's initialize.
 */
package com.almedex.applovinmax;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class MaxInitFinishedAction implements Function0<Unit> {

    final FAdsManager.MaxInitCallback parent;

    MaxInitFinishedAction(FAdsManager.MaxInitCallback callback) {
        this.parent = callback;
    }

    @Override
    public Unit invoke() {
        if (!parent.manager.initialized) {
            parent.manager.getDelayedExecutor(parent.activity).releaseTasks();
        }

        FAdsMaxSdk.Companion.applySdkSetting((Context) parent.activity, parent.manager.getConfig().getInitSettings());
        FAdsMaxSdk.Companion.applySdkSetting((Context) parent.activity, parent.manager.getConfig().getPostInitSettings());
        parent.manager.initialize(parent.activity);
        return Unit.INSTANCE;
    }
}
