/*
 * Declares the callback used to report that an ad is ready.
 */
package banners

interface AdReadyListener<T> {
    fun onReady(ad: T?)
}
