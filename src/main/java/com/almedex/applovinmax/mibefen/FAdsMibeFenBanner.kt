/*
 * Links MAX banner views to the MibeFen SDK and keeps a set of banner ids marked as blocked.
 * setUpMibeFenForBanner registers a view with an AHAnalyze listener. Each analysis stores its
 * description in analyzedResult, which every banner registered through this instance shares. A
 * block report then carries the latest stored description into FAdsMibeFenData for the caller's
 * callback, while incidents are only logged. Separately, addBlockedBannerId fills the id set,
 * isBlocked queries it and removeOldBlockedBannerId prunes it down to two ids to keep.
 */
package com.almedex.applovinmax.mibefen

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.listeners.AHAnalyze
import com.mibefen.sdk.engine.listeners.AdAnalyzedInfo
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.ads.MaxAdView
import com.almedex.applovinmax.SystemDeviceManager
import com.almedex.applovinmax.logs.LogManager.Companion.writeLogs
import com.almedex.applovinmax.trySafety
import java.util.HashSet
import java.util.concurrent.atomic.AtomicReference

class FAdsMibeFenBanner {

    /**
     * Ids recorded by addBlockedBannerId. Only removeOldBlockedBannerId shrinks it, so after that
     * call it holds at most the two ids passed in.
     */
    private val mapOfBlockedBanners = HashSet<String>()

    /**
     * Last analyzed-result description from onAdAnalyzed, shared by all banners this instance
     * registered. It becomes null when the analyzed result or its description is null.
     */
    private val analyzedResult: AtomicReference<String> = AtomicReference("")

    /**
     * Registers maxView with MibeFen for the process lifecycle; listener still receives the usual
     * MAX banner events.
     */
    fun setUpMibeFenForBanner(onAdBlockedCallback: FAdsAppHabrOnAdBlockedCallback, listener: MaxAdViewAdListener, maxView: MaxAdView) {
        trySafety {
            MibeFen.addBannerView(
                AdSdk.MAX,
                maxView,
                SystemDeviceManager.getProcessLifecycleOwner(),
                listener,
                object : AHAnalyze {
                    override fun onAdAnalyzed(info: AdAnalyzedInfo?) {
                        info?.let {
                            // Overwritten on every analysis, so onAdBlocked reads whichever
                            // description was stored most recently.
                            analyzedResult.set(it.analyzedResult?.description)
                            writeLogs(
                                "FAdsMibeFen:  FAdsMibeFenBanner onAdAnalyzed: %s, %s, %s, %s",
                                it.adFormat,
                                it.adNetwork,
                                analyzedResult,
                                it.creativeId
                            )
                        }
                    }

                    override fun onAdBlocked(info: AdIncidentInfo?) {
                        info?.let {
                            // A null info is ignored, so the callback only runs with real incident
                            // data plus the current stored description.
                            onAdBlockedCallback.onAdBlocked(
                                FAdsMibeFenData(
                                    it.view,
                                    it.shouldLoadNewAd,
                                    it.unitId,
                                    it.adFormat,
                                    it.blockReasons,
                                    it.reportReasons,
                                    analyzedResult.get()
                                )
                            )
                        }
                    }

                    override fun onAdIncident(info: AdIncidentInfo?) {
                        info?.let {
                            // Incidents go to the log only; both reason arrays are formatted
                            // through getAdBlockReasonDetails and nothing reaches the callback.
                            writeLogs(
                                "FAdsMibeFen:  FAdsMibeFenBanner onAdIncident: %s, %s, %s, %s, %s, %s",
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
        }
    }


    fun removeMibeFenBanners(maxViews: MaxAdView) {
        trySafety {
            MibeFen.removeBannerView(maxViews)
        }
    }

    fun addBlockedBannerId(id: String) {
        mapOfBlockedBanners.add(id)
        writeLogs("FAdsMibeFen:  addBlockedBannerId: %s", id)
    }

    /**
     * Exact string match against ids added through addBlockedBannerId.
     */
    fun isBlocked(id: String): Boolean {
        return mapOfBlockedBanners.contains(id)
    }

    fun removeOldBlockedBannerId(idFirst: String, idSecond: String) {
        // An explicit iterator is used so entries can be removed during the walk; removing through
        // the set inside a for loop would throw ConcurrentModificationException.
        val iterator = mapOfBlockedBanners.iterator()
        while (iterator.hasNext()) {
            val id = iterator.next()
            // Keeps only ids equal to idFirst or idSecond. For example, {a, b, c} with (b, d)
            // leaves {b} and logs removal of a and c.
            if (!(id == idFirst || id == idSecond)) {
                iterator.remove()
                writeLogs("FAdsMibeFen:  removeBlockedBannerId: %s", id)
            }
        }
    }
}
