/*
 * Checks and tracks MibeFen verdicts for MAX rewarded ads. checkIsMaxRewardedAdBlocked asks
 * MibeFen for the current state of one ad. createMibeFenListenerForRewarded registers an ad with
 * MibeFen and returns the listener the caller should attach. The callbacks of that listener keep
 * the latest analysis text in analyzedResult and copy it into the data handed to the block
 * callback. removeMibeFenRewarded unregisters ads once they are no longer used.
 */
package com.almedex.applovinmax.mibefen

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.listeners.AHAnalyze
import com.mibefen.sdk.engine.listeners.AdAnalyzedInfo
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.almedex.applovinmax.SystemDeviceManager
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.trySafety
import java.util.concurrent.atomic.AtomicReference

/**
 * The wrapper holds one lazily built instance, so every rewarded ad registered through it shares
 * the same analyzedResult.
 */
class FAdsMibeFenRewarded {

    /**
     * Holds the description from the most recent onAdAnalyzed call of any registered ad. It starts
     * empty, so a block reported before any analysis carries no analysis text.
     */
    private val analyzedResult: AtomicReference<String> = AtomicReference("")

    /**
     * A null ad, or any throw from MibeFen, gives false, so the ad is treated as not blocked.
     */
    fun checkIsMaxRewardedAdBlocked(ad: MaxRewardedAd?): Boolean {
        return try {
            val isBlocked= ad?.let {
                // Only the BLOCKED state counts, so every other state gives false. The == true
                // turns the null from a skipped let into false.
                MibeFen.getRewardedResult(it).adStateResult == AdStateResult.BLOCKED
            } == true
            LogManager.writeLogs("$KEY_TAG checkIsMaxRewardedAdBlocked: %s", isBlocked)
            isBlocked
        } catch (th: Throwable) {
            LogManager.writeLogs("$KEY_TAG  checkIsMaxRewardedAdBlocked error: %s", th.localizedMessage)
            false
        }
    }

    fun createMibeFenListenerForRewarded(
            onAdBlockedCallback: FAdsAppHabrOnAdBlockedCallback,
            maxRewardedAdListener: MaxRewardedAdListener,
            rewarded: MaxRewardedAd,
            type: String,
    ): MaxRewardedAdListener? {
        // Callers should attach the returned listener. If registration throws, the plain MAX
        // listener is returned instead, so ads keep working without MibeFen wrapping.
        return try {
            // MibeFen receives the plain MAX listener together with the process lifecycle owner.
            // If this call returns null, the wrapper substitutes the plain listener and sends an
            // error event.
            MibeFen.addRewardedAd(
                    AdSdk.MAX,
                    rewarded,
                    maxRewardedAdListener,
                    SystemDeviceManager.getProcessLifecycleOwner(),
                    object : AHAnalyze {
                        override fun onAdAnalyzed(adAnalyzedInfo: AdAnalyzedInfo?) {
                            adAnalyzedInfo?.run {
                                // Inside run, analyzedResult names the AdAnalyzedInfo property, so
                                // the qualified this is needed to reach the shared field. Each new
                                // analysis replaces the previous one.
                                this@FAdsMibeFenRewarded.analyzedResult.set(analyzedResult?.description)
                                LogManager.writeLogs("$KEY_TAG FAdsMibeFenRewarded onAdAnalyzed: %s, %s, %s, %s",
                                        adFormat, adNetwork, this@FAdsMibeFenRewarded.analyzedResult, creativeId)
                            }
                        }

                        override fun onAdBlocked(adIncidentInfo: AdIncidentInfo?) {
                            adIncidentInfo?.run {
                                // The block data reads the shared analysis text at this moment. It
                                // therefore reflects the latest onAdAnalyzed call, which may have
                                // come from a different registered ad.
                                val mibeFenData = FAdsMibeFenData(
                                        view,
                                        shouldLoadNewAd,
                                        unitId,
                                        adFormat,
                                        blockReasons,
                                        reportReasons,
                                        this@FAdsMibeFenRewarded.analyzedResult.get()
                                )
                                logBlockedDetails(mibeFenData, type)
                                // The callback receives the same data object that was just logged.
                                onAdBlockedCallback.onAdBlocked(mibeFenData)
                            }
                        }

                        override fun onAdIncident(adIncidentInfo: AdIncidentInfo?) {
                            adIncidentInfo?.run {
                                // Incidents are only logged. Unlike blocks, they never reach the
                                // callback and never change the shared analysis text.
                                LogManager.writeLogs("$KEY_TAG FAdsMibeFenRewarded onAdIncident: %s, %s, %s, %s, %s",
                                        adFormat, adNetwork, getAdBlockReasonDetails(reportReasons), getAdBlockReasonDetails(blockReasons), creativeId, shouldLoadNewAd)
                            }
                        }

                    })
        } catch (th: Throwable) {
            LogManager.writeLogs("$KEY_TAG createMibeFenListenerForRewarded error: %s", th.localizedMessage)
            // A throw returns the plain listener directly, so the wrapper's null fallback and its
            // error event are not triggered in this case.
            maxRewardedAdListener
        }
    }

    /**
     * Each ad passed is unregistered in order, and an empty call removes nothing.
     */
    fun removeMibeFenRewarded(vararg rewarded: MaxRewardedAd) {
        trySafety {
            rewarded.forEach { MibeFen.removeRewardedAd(it) }
        }
    }

}
