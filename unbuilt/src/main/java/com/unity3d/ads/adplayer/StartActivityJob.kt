/*
 * Starts an activity for an intent on the player's context once the listener signal completes.
 * Before starting, it logs the call and reports the intent as an ad click.
 */
package com.unity3d.ads.adplayer

import android.content.Context
import android.content.Intent
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger
import kotlinx.coroutines.CompletableDeferred

class StartActivityJob(
    private val listenerStarted: CompletableDeferred<Unit>,
    private val player: AndroidFullscreenWebViewAdPlayer,
    private val intent: Intent?
) {
    suspend fun run() {
        // Wait until the activity listener has started
        listenerStarted.await()
        startActivityWithAdClickCheck(player.context, intent)
    }

    companion object {
        // Logs the call and reports the ad click before starting the activity
        @JvmStatic
        fun startActivityWithAdClickCheck(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null intent is still logged but is neither reported nor started.
            if (intent == null) {
                return
            }
            // The click is reported before the start, so it is recorded even if startActivity
            // throws.
            BrandSafetyUtils.detectAdClick(intent, "com.unity3d.ads")
            context.startActivity(intent)
        }
    }
}
