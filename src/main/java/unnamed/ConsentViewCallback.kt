package unnamed

import com.dalmelio.xcmp.data.common.remote.dto.FormError

/**
 * What the consent dialog does for each event of its web page.
 */
interface ConsentViewCallback {
    fun onPageLoaded()
    fun openUrl(url: String)
    fun onRemoveKeys(stringSet: Set<String>)
    fun onSaveKeys(stringSet: Set<String>)
    fun onSaveMap(list: Map<String, Any>)
    fun onError(error: String, isTechError: Boolean?)
    fun onConsentRegistered(list: Map<String, Any>)
    fun onDismissed(error: FormError?)
}
