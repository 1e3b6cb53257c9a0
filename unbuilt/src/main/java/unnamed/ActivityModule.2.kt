package unnamed

import android.app.Activity
import dagger.Module

/**
 * Holds the Activity that ConsentWebViewClientFactory passes to ConsentWebViewClientImpl.
 */
@Module
class ActivityModule(val activity: Activity)
