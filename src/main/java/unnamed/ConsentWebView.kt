package unnamed

import android.webkit.WebView

/**
 * The web view that shows the consent dialog's page and reports what the page asks for.
 */
interface ConsentWebView {
    fun getWebView(): WebView
    fun setListener(callback: ConsentViewCallbackAdapter)
    fun renderDialogContent()
    fun destroy()

    fun setViewCallback(callback: ConsentViewCallback) = setListener(ConsentViewCallbackAdapter(callback))
}
