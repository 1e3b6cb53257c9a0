/*
 * Listens to the application's activity lifecycle and ignores every event except the destruction
 * of an activity whose class canonical name matches activityName. On that event it unregisters
 * itself and then runs activityDestroyed.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityDestroyListener(private val activityName: String, private val activityDestroyed: () -> Unit) :
    Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Do nothing
    }

    override fun onActivityStarted(activity: Activity) {
        // Do nothing
    }

    override fun onActivityResumed(activity: Activity) {
        // Do nothing
    }

    override fun onActivityPaused(activity: Activity) {
        // Do nothing
    }

    override fun onActivityStopped(activity: Activity) {
        // Do nothing
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The match ignores case, and an activity with no canonical name never matches.
        // Unregistering first means a later matching destroy does not fire the callback again.
        if (activity.javaClass.canonicalName.equals(activityName, ignoreCase = true)) {
            unregister(activity)
            activityDestroyed()
        }
    }
}
