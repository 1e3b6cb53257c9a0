/*
 * Maps a native ad asset's disclaimer to DisclaimerData holding its text and its percent passed
 * through toRatio with 100f, or returns null when the asset has none.
 */
package io.bidmachine.displays.mapper

import com.explorestack.protobuf.adcom.Ad
import io.bidmachine.internal.DisclaimerData
import io.bidmachine.util.toRatio

class DisclaimerDataMapper {

    fun map(asset: Ad.Display.Native.Asset): DisclaimerData? {
        return try {
            if (asset.hasDisclaimer()) {
                val disclaimer = asset.disclaimer
                val text = disclaimer.text
                val ratio = disclaimer.percent.toRatio(100f)

                DisclaimerData(
                    text,
                    ratio,
                )
            } else {
                null
            }
        } catch (ignore: Throwable) {
            // Any failure while reading also yields null, the same as no disclaimer.
            null
        }
    }
}
