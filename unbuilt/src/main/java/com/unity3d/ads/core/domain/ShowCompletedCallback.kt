/*
 * Notifies listeners that a show finished. It converts the show status into a completion state,
 * using the session's configured default as the fallback.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.adplayer.model.ShowStatus
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.ads.core.extensions.toUnityAdsShowCompletionState

internal class ShowCompletedCallback(
    private val listeners: Listeners,
    private val placement: String,
    private val status: ShowStatus,
    private val lsuc: LegacyShowUseCase
) {
    operator fun invoke() {
        val nativeConfig = lsuc.sessionRepository.nativeConfiguration
        // This is read on every call, so configuration changes apply to later completions.
        val fallbackShowState = nativeConfig.defaultShowCompletionState
        listeners.onComplete(placement, status.toUnityAdsShowCompletionState(fallbackShowState))
    }
}
