package unnamed

import android.app.Activity
import dagger.Module

/**
 * Dagger module that holds the Activity; it declares no provider methods itself.
 */
@Module
class ActivityModule(val context: Activity) {
}
