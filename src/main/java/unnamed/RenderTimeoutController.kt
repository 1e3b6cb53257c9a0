/*
 * Renders a ConsentWebView with rendered and timeout callbacks; can cancel and clear.
 */
package unnamed

interface RenderTimeoutController {
    fun cancel()
    fun render(consentWebView: ConsentWebView, onRendered: () -> Unit, onTimeout: () -> Unit)
    fun clearPending()
}
