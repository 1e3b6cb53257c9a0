/*
 * Attaches the MibeFen SDK to MAX interstitials. createMibeFenListenerForInterstitial registers an
 * ad with an AHAnalyze object and returns the listener that MibeFen.addInterstitial gives back. If
 * that call throws, it returns the caller's own listener. Each analysis stores its description in
 * analyzedResult, shared by every interstitial this instance registered. A block report combines
 * that description with the incident into FAdsMibeFenData, logs it under the caller's type label,
 * then forwards it. removeMibeFenInterstitial unregisters ads, and checkIsMaxInterstitialAdBlocked
 * asks MibeFen for an ad's current state.
 */
package com.almedex.applovinmax.mibefen

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.listeners.AHAnalyze
import com.mibefen.sdk.engine.listeners.AdAnalyzedInfo
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.almedex.applovinmax.SystemDeviceManager
import com.almedex.applovinmax.logs.LogManager.Companion.writeLogs
import com.almedex.applovinmax.trySafety
import java.util.concurrent.atomic.AtomicReference

class FAdsMibeFenInterstitial {

    /**
     * Latest analyzed-result description, shared across all interstitials this instance
     * registered; it becomes null when the result or its description is null.
     */
    private val analyzedResult: AtomicReference<String> = AtomicReference("")

    /**
     * The method adds interstitial view to MibeFen controller.
     * @param [maxInterstitialAd] interstitial that should be analyzed for ad blocks
     */
    fun createMibeFenListenerForInterstitial(
        onAdBlockedCallback: FAdsAppHabrOnAdBlockedCallback,
        maxAdListener: MaxAdListener,
        maxInterstitialAd: MaxInterstitialAd, type: String
    ): MaxAdListener? {
        // Returns the listener from MibeFen in place of maxAdListener. Any throwable falls
        // through to returning the original listener.
        try {
            return MibeFen.addInterstitial(
                AdSdk.MAX,
                maxInterstitialAd,
                maxAdListener,
                SystemDeviceManager.getProcessLifecycleOwner(),
                object : AHAnalyze {
                    override fun onAdAnalyzed(info: AdAnalyzedInfo?) {
                        info?.let {
                            // Replaced on each analysis, so the next onAdBlocked carries the most
                            // recent description.
                            analyzedResult.set(it.analyzedResult?.description)
                            writeLogs(
                                "FAdsMibeFen:  FAdsMibeFenInterstitial onAdAnalyzed: %s, %s, %s, %s",
                                info.adFormat,
                                info.adNetwork,
                                analyzedResult,
                                info.creativeId
                            )
                        }
                    }

                    override fun onAdBlocked(info: AdIncidentInfo?) {
                        info?.let {
                            val data = FAdsMibeFenData(
                                it.view,
                                it.shouldLoadNewAd,
                                it.unitId,
                                it.adFormat,
                                it.blockReasons,
                                it.reportReasons,
                                analyzedResult.get()
                            )
                            // Logged before the callback runs, so the details are written even if
                            // the callback throws.
                            logBlockedDetails(data, type)
                            onAdBlockedCallback.onAdBlocked(data)
                        }
                    }

                    override fun onAdIncident(info: AdIncidentInfo?) {
                        info?.let {
                            // Incidents are only logged, with both reason arrays formatted by
                            // getAdBlockReasonDetails; the callback is not involved.
                            writeLogs(
                                "FAdsMibeFen:  FAdsMibeFenInterstitial onAdIncident: %s, %s, %s, %s, %s",
                                it.adFormat,
                                it.adNetwork,
                                getAdBlockReasonDetails(it.reportReasons),
                                getAdBlockReasonDetails(it.blockReasons),
                                it.creativeId,
                                it.shouldLoadNewAd
                            )
                        }
                    }
                }
            )
        } catch (throwable: Throwable) {
            // Catching Throwable covers Errors as well as Exceptions; control then falls through
            // to return the unwrapped listener.
            writeLogs("FAdsMibeFen:  createMibeFenListenerForInterstitial error: %s", throwable.localizedMessage)
        }
        // Reached only when addInterstitial threw, because a successful call returns from inside
        // the try.
        return maxAdListener
    }

    /**
     * The method removes interstitial view from MibeFen controller.
     * @param [interstitial] interstitial view that should be removed from list of analyzed views
     */
    fun removeMibeFenInterstitial(vararg interstitial: MaxInterstitialAd) {
        trySafety {
            // A throw from one removal ends the loop, so later ads in the vararg are not removed
            // in that call.
            interstitial.forEach { MibeFen.removeInterstitial(it) }
        }
    }

    fun checkIsMaxInterstitialAdBlocked(ad: MaxInterstitialAd?): Boolean {
        return try {
            // A null ad or null result yields null, which is not equal to BLOCKED. Only a BLOCKED
            // state returns true; for example, a null ad gives false.
            val result = ad?.let {
                MibeFen.getInterstitialResult(it)
            }?.adStateResult == AdStateResult.BLOCKED
            writeLogs("FAdsMibeFen:  checkIsMaxInterstitialAdBlocked: %s", result)
            result
        } catch (throwable: Throwable) {
            writeLogs("FAdsMibeFen:  checkIsMaxInterstitialAdBlocked error: %s", throwable.localizedMessage)
            // Any failure while querying MibeFen is reported as not blocked.
            false
        }
    }
}
