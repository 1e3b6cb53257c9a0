/*
 * Wraps a player's destroy call as a suspending job.
 */
package com.unity3d.ads.adplayer

class DestroyPlayerJob(
    private val player: AndroidFullscreenWebViewAdPlayer
) {
    suspend fun run() {
        player.destroy()
    }
}
