package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Opens a link of the consent page in the browser.
 */
class RouterImpl(private val activity: Activity) : Router {
    override fun openUrl(url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Logger.log("open url error: ${e.localizedMessage}", true)
        }
    }
}
