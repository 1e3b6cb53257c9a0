/*
 * A Dagger module that holds the Activity given to its constructor.
 */
package unnamed

import android.app.Activity
import dagger.Module

@Module
class ActivityModule2(val context: Activity)
