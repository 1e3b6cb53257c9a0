package unnamed

import android.app.Activity
import dagger.Module

/**
 * Dagger module that holds the Activity the router opens links from.
 */
@Module
class RouterModule(val activity: Activity)
