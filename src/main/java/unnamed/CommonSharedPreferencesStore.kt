/*
 * Backs a SharedPreferencesStore with the app's default SharedPreferences, looked up once at
 * construction from the given Activity.
 */
package unnamed

import android.app.Activity
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class CommonSharedPreferencesStore(context: Activity) : SharedPreferencesStore() {

    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    override val preferences: SharedPreferences
        get() = sharedPreferences

}
