/*
 * Adapts the Android activity lifecycle callbacks to constructor-supplied lambdas, which default
 * to doing nothing. Start, resume, pause and stop are forwarded directly. A created/destroyed
 * counter decides when to call activityPreDestroyed.
 */
package com.almedex.fadskit.sdk.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

class LifeCycleManager (
    private val activityOnStart: (Activity) -> Unit = { _ -> },
    private val activityOnResume: (Activity) -> Unit = { _ -> },
    private val activityPaused: (Activity) -> Unit = { _ -> },
    private val activityPreDestroyed: () -> Unit = {},
    private val onActivityStopped: (Activity) -> Unit = { _ -> },
) :
    Application.ActivityLifecycleCallbacks {
    // Starts at 1, not 0. Each create adds one and each destroy removes one, so a matched create
    // and destroy (1→2→1) never fires the callback. It fires only when destroys outnumber creates,
    // for example one activity created before registration being destroyed (1→0). Every destroy
    // after that fires it again, since the count stays at or below zero.
    private val countRunningActivities = AtomicInteger(1)
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        countRunningActivities.incrementAndGet()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (countRunningActivities.decrementAndGet() <= 0) {
            activityPreDestroyed()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        activityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        activityOnResume(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        activityOnStart(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // The callback property shares this method's name; a plain call would recurse here.
        onActivityStopped.invoke(activity)
    }

    // These three callbacks are left empty.
    override fun onActivityPostResumed(activity: Activity) {}

    override fun onActivityPreDestroyed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

}
