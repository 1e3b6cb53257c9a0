package unnamed

import android.app.Activity
import dagger.Module

/**
 * Dagger module that holds the Activity; it declares no provider methods itself.
 * It also holds the Activity that ConsentWebViewClientFactory passes to ConsentWebViewClient.
 */
@Module
class ActivityModule(val context: Activity) {
    val activity: Activity get() = context
}
