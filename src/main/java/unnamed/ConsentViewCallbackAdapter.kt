package unnamed

import com.dalmelio.xcmp.data.common.remote.dto.FormError

/**
 * Turns the web page's actions into the dialog's callback: "write" keys are the consent
 * (registered, their names kept to clear them on reset), "internal-write" keys are the SDK's own
 * values, "browser" opens a link, "complete" and "error" dismiss.
 */
class ConsentViewCallbackAdapter(private val callback: ConsentViewCallback) {
    fun onRendered() = callback.onPageLoaded()
    fun onError(error: String, isTechError: Boolean?) = callback.onError(error, isTechError)
    fun onFinished(error: FormError?) = callback.onDismissed(error)
    fun onWrite(args: Map<String, Any?>) = callback.onConsentRegistered(args.nonNull())
    fun onKeys(keys: Set<String>) = callback.onSaveKeys(keys)
    fun onInternalWrite(args: Map<String, Any?>) = callback.onSaveMap(args.nonNull())
    fun onInternalKeys(keys: Set<String>) = callback.onRemoveKeys(keys)
    fun onBrowser(url: String?) = url?.let { callback.openUrl(it) }

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.nonNull() = filterValues { it != null } as Map<String, Any>
}
