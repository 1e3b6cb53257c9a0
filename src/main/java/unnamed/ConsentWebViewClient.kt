/*
 * Owns a JavaScript-enabled WebView, renders the cached consent dialog HTML into it and turns the
 * page's events into calls on a ConsentViewCallbackAdapter. The WebView is built in init, so
 * renderDialogContent can be called right after construction; it reads the HTML and the base URL
 * from the ViewModel's LocalRepository. Navigations to the consent scheme are intercepted and
 * dispatched by their action query parameter, and UrlSchemeActionUseCase decodes their args. If
 * the renderer process dies, the WebView is rebuilt and the dialog is rendered again.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dalmelio.xcmp.data.common.remote.dto.FormError

class ConsentWebViewClient(
    private val activity: Activity,
    private val stateViewModel: ConsentViewModel,
    private val urlSchemeActionUseCase: UrlSchemeActionUseCase,
) : WebViewClient(), ConsentWebView {

    /**
     * Stays unset if createWebView fails; renderDialogContent then reports "No WebView installed",
     * and destroy checks for it.
     */
    private lateinit var webView: WebView
    /**
     * Null until setListener is called; every callback goes through ?., so events before then are
     * dropped.
     */
    private var listener: ConsentViewCallbackAdapter? = null

    init {
        createWebView()
    }

    override fun getWebView(): WebView {
        return webView
    }

    override fun setListener(callback: ConsentViewCallbackAdapter) {
        this.listener = callback
    }

    override fun renderDialogContent() {
        try {
            // getDialogUri returns the HTML itself and getPendingUri the base URL for its relative
            // links; a null base URL makes WebView use about:blank.
            val content = stateViewModel.stateLocalRepository.getDialogUri()
            if (content != null) {
                webView.loadDataWithBaseURL(
                    stateViewModel.stateLocalRepository.getPendingUri(),
                    content,
                    "text/html",
                    "UTF-8",
                    null
                )
            } else {
                listener?.onError("Dialog content is empty", null)
            }
        } catch (e: UninitializedPropertyAccessException) {
            // Reading the lateinit webView before createWebView has succeeded throws this
            // exception.
            listener?.onError("No WebView installed", null)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Logger.log("onPageFinished, url: $url. [TEMP LOG]")
        // Fires for each finished page load, so a rebuild or a reload reports onRendered again.
        listener?.onRendered()
    }

    /**
     * Older-platform overload; like the newer one, it reports with null as the second onError
     * argument.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        listener?.onError("url: $failingUrl}, description: $description", null)
    }

    /**
     * This overload also fires for failed subresources such as images or frames, not just the main
     * page.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        listener?.onError("url: ${request?.url}, description: ${error?.description}", null)
    }

    override fun destroy() {
        // Skips destruction when the WebView was never built.
        if (::webView.isInitialized) webView.destroy()
    }

    /**
     * Only this client's own WebView is recovered, whether its renderer crashed or was killed: it is
     * rebuilt and its content rendered again. Returning true keeps the app process alive; returning
     * false lets the system end it.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Renderer loss is only handled from API 26; on earlier levels false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val didCrash = detail?.didCrash() == true
            // True only when the dead renderer belonged to the current WebView of this client.
            val isFatalCrash = view == webView
            if (isFatalCrash) {
                Logger.log(if (didCrash) "WebView rendering process crashed. Recreating.." else "System killed the WebView rendering process to reclaim memory. Recreating..")
                webView.destroy()
                // getWebView returns the new instance afterwards; any caller still holding the old
                // view has a destroyed one.
                createWebView()
                renderDialogContent()
                return true
            }
            return false
        }
        return false
    }

    /**
     * Returning true cancels the navigation; both overloads share handleUrlAction.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return handleUrlAction(request?.url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleUrlAction(Uri.parse(url))
    }

    /**
     * Any consent-scheme URI returns true, even with an unknown or missing action, so the WebView
     * never navigates to it. Other schemes return false and load normally. For example,
     * action=complete calls onFinished(null) and returns true. If a branch throws, onFinished gets
     * FormError code 1 and false is returned.
     */
    private fun handleUrlAction(uri: Uri?): Boolean {
        runCatching {
            if (uri?.scheme == "consent") {
                when (uri.getQueryParameter("action")) {
                    "complete" -> {
                        Logger.log("Action [complete]")
                        listener?.onFinished(null)
                    }
                    "update-baseurl" -> {
                        // Without args the pending base URL stays unchanged; a new value only
                        // affects the next renderDialogContent call.
                        val updatedUrl = urlSchemeActionUseCase.extractArgsValue(uri)
                        Logger.log("Action [update-baseurl]: $updatedUrl")
                        updatedUrl?.let {
                            stateViewModel.stateLocalRepository.setPendingUri(updatedUrl)
                        }
                    }
                    "write" -> {
                        // The args value must be a JSON object; the map goes to onWrite and its
                        // key set to onKeys, in that order.
                        val argsMap = urlSchemeActionUseCase.parseArgs(uri)
                        Logger.log("Action [write]: $argsMap")
                        listener?.onWrite(argsMap)
                        listener?.onKeys(argsMap.keys)
                    }
                    "internal-write" -> {
                        // Same as write, but sent to the internal callbacks.
                        val internArgsMap = urlSchemeActionUseCase.parseArgs(uri)
                        Logger.log("Action [internal-write]: $internArgsMap")
                        listener?.onInternalWrite(internArgsMap)
                        listener?.onInternalKeys(internArgsMap.keys)
                    }
                    "browser" -> {
                        val url = urlSchemeActionUseCase.extractArgsValue(uri)
                        Logger.log("Action [browser]: $url")
                        listener?.onBrowser(url)
                    }
                    "error" -> {
                        // Without args nothing is reported; with args the listener gets onError
                        // flagged true, then onFinished with FormError code 5 and the same text.
                        val description = urlSchemeActionUseCase.extractArgsValue(uri)
                        Logger.log("Action [error]: $description")
                        description?.let {
                            listener?.onError(it, true)
                            listener?.onFinished(FormError(5, it))
                        }
                    }
                }
                return true
            }
        }.onFailure {
            Logger.log("WebView client shouldOverrideUrlLoading, error: ${it.message}")
            // Interpolation turns a null message into the text "null".
            listener?.onFinished(FormError(1, "${it.message}"))
        }
        return false
    }

    private fun createWebView() {
        // Any exception is swallowed: webView stays unset, or keeps the destroyed instance when
        // this runs from onRenderProcessGone.
        runCatching {
            webView = WebView(activity)
            // Registering this object as client routes page-finished, error and URL-override
            // events back here.
            webView.webViewClient = this
            webView.settings.useWideViewPort = true
            webView.settings.javaScriptEnabled = true
            webView.settings.textZoom = 100
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

}
