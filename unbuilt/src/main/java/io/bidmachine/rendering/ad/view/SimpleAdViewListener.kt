/*
 * Gives every AdViewListener callback an empty default body, so an implementer overrides only the
 * events it needs, from loading, showing and viewability to clicks, privacy sheets and broken
 * creatives.
 */
package io.bidmachine.rendering.ad.view

import io.bidmachine.rendering.model.BrokenCreativeEvent
import io.bidmachine.rendering.model.PrivacySheetParams
import io.bidmachine.util.SystemComponent
import io.bidmachine.util.viewabilitytracker.model.ActionEvent

interface SimpleAdViewListener : AdViewListener {

    override fun onAdLoaded(ad: AdView) { }

    /**
     * This takes the rendering model Error, unlike onViewabilityEvent, whose optional error is the
     * util Error type.
     */
    override fun onAdFailToLoad(ad: AdView, error: io.bidmachine.rendering.model.Error) { }

    override fun onAdExpired(ad: AdView) { }

    override fun onViewabilityEvent(ad: AdView, actionEvent: ActionEvent, e: io.bidmachine.util.Error?) { }

    override fun onAdAppeared(ad: AdView) { }

    override fun onAdShown(ad: AdView) { }

    override fun onAdDisappeared(ad: AdView) { }

    override fun onAdFailToShow(ad: AdView, error: io.bidmachine.rendering.model.Error) { }

    override fun onAdFinished(ad: AdView) { }

    override fun onOpenPrivacySheet(ad: AdView, privacySheetParams: PrivacySheetParams) { }

    /**
     * The component may be null, so overrides must handle clicks without one.
     */
    override fun onAdClicked(ad: AdView, component: SystemComponent?) { }

    override fun onBrokenCreativeEvent(ad: AdView, brokenCreativeEvent: BrokenCreativeEvent) { }

}
