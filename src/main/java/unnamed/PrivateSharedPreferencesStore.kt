/*
 * Backs a SharedPreferencesStore with a private preferences file named by PRIVATE_FILE_PREFS_NAME.
 * This file is kept apart from the default preferences that CommonSharedPreferencesStore uses.
 */
package unnamed

import android.app.Activity
import android.content.SharedPreferences

class PrivateSharedPreferencesStore(context: Activity) : SharedPreferencesStore() {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        PRIVATE_FILE_PREFS_NAME,
        Activity.MODE_PRIVATE
    )

    override val preferences: SharedPreferences
        get() = sharedPreferences

    companion object {
        private const val PRIVATE_FILE_PREFS_NAME = "xCMP_internal"
    }
}
