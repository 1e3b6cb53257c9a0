/*
 * Writes to Android's log under the tag xCMP only while enabled is true; isError true selects
 * error level, and anything else selects debug.
 */
package unnamed

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

object Logger {
    val enabled: AtomicBoolean = AtomicBoolean(false)

    fun log(msg: String, isError: Boolean? = null) {
        if (enabled.get()) {
            if (isError == true)
                Log.e("xCMP", msg)
            else
                Log.d("xCMP", msg)
        }
    }
}
