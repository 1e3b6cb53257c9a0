/*
 * Opens a link; RouterImpl starts a view intent and logs any failure.
 */
package unnamed

interface Router {
    fun openUrl(url: String)
}
