/*
 * Runs an offerwall show. It first waits for the listener signal, then for the first offerwall
 * event the collector accepts, handling each event on the way. It then starts the placement's
 * offerwall ad and forwards the mapped results to the web view player.
 */
package com.unity3d.ads.adplayer

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn

class ShowWithOfferwall(
    private val listenerStarted: CompletableDeferred<Unit>,
    private val player: AndroidFullscreenWebViewAdPlayer,
    private val showOptions: ShowOptions
) {
    suspend fun run() {
        listenerStarted.await()

        // Suspends until the first matching offerwall event arrives
        player.onOfferwallEvent
            .onEach(OfferwallEventHandler(player, showOptions))
            .first(OfferwallEventCollector())

        // The cast throws unless showOptions is an AndroidShowOptions, and a null placement name
        // becomes an empty string. shareIn starts collecting at once in the player's scope and
        // replays up to five values to late collectors.
        return player.offerwallManager.showAd(
            (showOptions as AndroidShowOptions).offerwallPlacementName ?: "",
        )
            .shareIn(
                player.scope,
                SharingStarted.Companion.Eagerly,
                5
            )
            .let(::MappedOfferwallFlow)
            .collect(
                PlayerFlowCollector(
                    player.webViewAdPlayer
                )
            )
    }
}
