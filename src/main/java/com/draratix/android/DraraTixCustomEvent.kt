/*
 * Base AdMob mediation adapter for DraraTix. Initialization reports success at once, and both
 * version infos are fixed values.
 */
package com.draratix.android

import android.content.Context
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.VersionInfo

open class DraraTixCustomEvent : Adapter() {
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfiguration: List<MediationConfiguration>,
    ) {
        // Reports success without starting the SDK; DraraTix is initialized later, inside the
        // banner subclass's loadBannerAd.
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun getVersionInfo(): VersionInfo = VersionInfo(0, 0, 502)

    override fun getSDKVersionInfo(): VersionInfo {
        val versionString = "6.0.3"
        // Splits "6.0.3" into 6, 0 and 3. The string needs at least three dot-separated numeric
        // parts, or the indexing or toInt below throws.
        val splits = versionString.split("\\.".toRegex()).toTypedArray()

        val major = splits[0].toInt()
        val minor = splits[1].toInt()
        val patch = splits[2].toInt()

        return VersionInfo(major, minor, patch)
    }
}
