package com.lanbezo.applovinmax;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class FAdsManager$StartTask implements Function0 {
    final Activity activity;
    final FAdsManager owner;

    public FAdsManager$StartTask(FAdsManager owner, Activity activity) {
        this.owner = owner;

        this.activity = activity;
    }

    /**
     * Returns immediately. The real start runs about 3000 ms later through the object from
     * getWeakActivityRef, so nothing in DelayedStart happens on this call.
     */
    @Override
    public Unit invoke() {
        FAdsManager.
                getWeakActivityRef(
                        owner,
                        activity)
                .postDelayed(
                        new FAdsManager$StartTask$DelayedStart(
                                this
                        ),
                        3000L
                );
        return Unit.INSTANCE;
    }
}
