/*
 * Extension helpers that attach or detach an ActivityDestroyListener on the activity's
 * Application. A null activity or application makes them do nothing, and any thrown error is
 * logged rather than propagated.
 */
package unnamed

import android.app.Activity

fun ActivityDestroyListener.register(activity: Activity?) {
    try {
        activity?.application?.registerActivityLifecycleCallbacks(this)
    } catch (throwable: Throwable) {
        Logger.log("register lifecycle manager error: ${throwable.localizedMessage}", true)
    }
}

fun ActivityDestroyListener.unregister(activity: Activity?) {
    try {
        activity?.application?.unregisterActivityLifecycleCallbacks(this)
    } catch (throwable: Throwable) {
        Logger.log("unregister lifecycle manager error: ${throwable.localizedMessage}", true)
    }
}
