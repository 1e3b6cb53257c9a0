/*
 * Renders a ConsentWebView under a 10-second watchdog posted to the main-thread Handler. render
 * stores the callbacks and starts the first attempt. clearPending stops the watchdog and fires
 * onRendered. A first timeout renders once more, and a second timeout calls onTimeout and then
 * cancel, which tears down the WebView.
 */
package unnamed

import android.os.Handler
import android.os.Looper

import java.util.concurrent.atomic.AtomicBoolean

internal class RenderTimeoutControllerImpl : RenderTimeoutController {
    private val handler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null
    private var webViewClient: ConsentWebView? = null
    /**
     * Never set back to true, so only the first timeout in this instance's life gets a retry.
     */
    private val firstAttempt = AtomicBoolean(true)
    private var onRendered: (() -> Unit)? = null
    private var onTimeout: (() -> Unit)? = null

    /**
     * Exceptions from stopping or destroying the WebView are ignored.
     */
    override fun cancel() {
        timeoutRunnable?.let {
            handler.removeCallbacks(it)
            timeoutRunnable = null
        }
        webViewClient?.let {
            runCatching {
                it.getWebView().stopLoading()
                it.destroy()
            }
        }
        webViewClient = null
        this.onRendered = null
        this.onTimeout = null
    }

    override fun render(consentWebView: ConsentWebView, onRendered: () -> Unit, onTimeout: () -> Unit) {
        this.onRendered = onRendered
        this.onTimeout = onTimeout
        this.webViewClient = consentWebView
        scheduleTimeout(consentWebView)
    }

    private fun scheduleTimeout(consentWebView: ConsentWebView) {
        timeoutRunnable?.let {
            handler.removeCallbacks(it)
            timeoutRunnable = null
        }
        timeoutRunnable = Runnable {
            // With no clearPending, the retry re-renders at 10 s and onTimeout fires at about 20
            // s.
            if (firstAttempt.get()) {
                firstAttempt.set(false)
                scheduleTimeout(consentWebView)
                Logger.log("Rendering timeout. Second attempt at rendering")
            } else {
                // onTimeout must run before cancel, because cancel sets the callback to null.
                this.onTimeout?.invoke()
                cancel()
            }
        }
        // The timer is posted before rendering, so a render that fails at once still ends in a
        // timeout.
        handler.postDelayed(timeoutRunnable!!, 10_000)
        consentWebView.renderDialogContent()
    }

    override fun clearPending() {
        timeoutRunnable?.let {
            handler.removeCallbacks(it)
            timeoutRunnable = null
        }
        this.onRendered?.invoke()
    }
}
