/*
 * Wraps the AppLovin MAX SDK in static helpers for one-time SDK setup, SDK settings, privacy
 * flags, banner sizing and an ad-unit allow list. The companion holds shared state: `initialized`
 * and `adUnitIds` are written by the first `initialize` call, and `isAdUnitAllowed` reads the
 * stored ids. Until `initialize` has stored a non-empty list, every ad unit is allowed. Several
 * helpers run their SDK calls inside `trySafety`, so exceptions and linkage errors are logged
 * instead of thrown. The consent, CCPA and creative-debugger helpers are not wrapped this way, so
 * SDK exceptions from them reach the caller.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import b.FAdsBannerSize
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import features.Feature
import features.FeatureChecker
import logging.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class AppLovinSdkWrapper {

    companion object {

        /**
         * Allow list recorded by the first `initialize` call, before blank entries are filtered.
         * It stays null until then.
         */
        private var adUnitIds: List<String>? = null

        /**
         * Lets repeated `initialize` calls skip SDK setup and only run their completion callback.
         */
        private val initialized = AtomicBoolean(false)

        /**
         * Uses the SDK's density helper to convert dp to pixels. Any exception is logged and gives
         * 0, so a failed conversion produces a zero dimension rather than a crash.
         */
        fun convertDpToPx(context: Context, dp: Int): Int {
            return try {
                return AppLovinSdkUtils.dpToPx(context, dp)
            } catch (ex: Exception) {
                Logger.printLog("convertDpToPx error: %s ", ex.localizedMessage)
                0
            }
        }


        /**
         * Does nothing when either argument is null. Otherwise the id is written into the SDK
         * settings for this context.
         */
        fun setUserIdentifier(context: Context?, userId: String?) {
            trySafety {
                if (context != null && userId != null) {
                    AppLovinSdk.getInstance(context).settings.userIdentifier = userId
                }
            }
        }


        /**
         * Returns a size holder that stays 0 by 0 if anything inside the block throws, because
         * `trySafety` swallows the error and the preset `adSize` is still returned. For example, a
         * phone that is not adaptive gets BANNER's dp size in the small fields, and each value is
         * then converted to pixels.
         */
        fun getAdSize(
            activity: Activity,
            isTablet: Boolean,
            isAdaptive: Boolean
        ): FAdsBannerSize {
            val adSize = FAdsBannerSize(0, 0)
            trySafety(fun() {
                // A tablet takes the LEADER format and a phone takes BANNER; the small fields
                // hold dp and the plain fields hold pixels.
                val adaptiveLeaderSize = MaxAdFormat.LEADER.getAdaptiveSize(activity)
                val adaptiveBannerSize = MaxAdFormat.BANNER.getAdaptiveSize(activity)
                val leaderSize = MaxAdFormat.LEADER.size
                val bannerSize = MaxAdFormat.BANNER.size

                when {
                    isTablet -> when {
                        isAdaptive -> {
                            adSize.smallHeight = adaptiveLeaderSize.height
                            adSize.smallWidth = adaptiveLeaderSize.width
                        }
                        else -> {
                            adSize.smallHeight = leaderSize.height
                            adSize.smallWidth = leaderSize.width
                        }
                    }
                    else -> when {
                        isAdaptive -> {
                            adSize.smallHeight = adaptiveBannerSize.height
                            adSize.smallWidth = adaptiveBannerSize.width
                        }
                        else -> {
                            adSize.smallHeight = bannerSize.height
                            adSize.smallWidth = bannerSize.width
                        }
                    }
                }

                // Runs after the branch, so the pixel fields follow whichever dp size was chosen.
                adSize.height = convertDpToPx(activity, adSize.smallHeight)
                adSize.width = convertDpToPx(activity, adSize.smallWidth)
            })
            return adSize
        }

        fun setMuted(context: Context?, muted: Boolean) {
            trySafety {
                if (context != null) {
                    AppLovinSdk.getInstance(context).settings.isMuted = muted
                }
            }
        }

        fun setVerboseLogging(context: Context?, isVerbose: Boolean) {
            trySafety {
                if (context != null) {
                    AppLovinSdk.getInstance(context).settings.setVerboseLogging(isVerbose)
                }
            }
        }

        /**
         * A null or blank value causes no SDK call, so nothing is sent for `keyType`.
         */
        fun setExtraParameter(context: Activity?, keyType: String, value: String?) {
            trySafety {
                if (context != null && value != null && value.isNonBlank()) {
                    AppLovinSdk.getInstance(context).settings.setExtraParameter(keyType, value)
                }
            }
        }

        /**
         * Acts only when a non-null checker reports AD_CONTENT_TARGET_URL as enabled. Each pair
         * built from `cfg` is then forwarded to `sink` in the order `buildContentUrlParams`
         * returns them. A null `cfg` or `sink`, or an empty pair list, ends without logging.
         */
        @JvmStatic
        fun applyContentUrlParams(
            config: FeatureChecker?,
            cfg: FAdsParams?,
            sink: ExtraParamSink?,
        ) {
            if (config == null || !config.isEnabled(Feature.AD_CONTENT_TARGET_URL)) {
                Logger.printLog("applyContentUrlLocalExtraParams: feature AD_CONTENT_TARGET_URL is disabled, skip")
                return
            }
            if (cfg != null && sink != null) {
                val pairs = FAdsConfigUtils.buildContentUrlParams(cfg)
                if (pairs.isEmpty()) return

                for ((k, v) in pairs) {
                    sink.onEvent(k, v)
                }
            }
        }

        /**
         * Only an empty name is skipped. The "test_mode_network" extra goes straight to the SDK
         * settings, without the blank check in `setExtraParameter`.
         */
        fun setTestModeNetwork(context: Activity?, networkName: String) {
            trySafety {
                if (context != null && networkName.isNotEmpty()) {
                    AppLovinSdk.getInstance(context).settings
                        .setExtraParameter("test_mode_network", networkName)
                }
            }
        }

        /**
         * Adaptive banners get the ANCHORED adaptive type; otherwise the builder's defaults are
         * used.
         */
        fun createAdViewConfiguration(
            isAdaptive: Boolean
        ): MaxAdViewConfiguration =
            if (isAdaptive) MaxAdViewConfiguration.builder()
                .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED).build()
            else
                MaxAdViewConfiguration.builder().build()

        /**
         * Writes user consent as true, or logs when the context is null. `removeConsent` mirrors
         * this with false.
         */
        fun grantConsent(context: Context?) =
            if (context != null)
                AppLovinPrivacySettings.setHasUserConsent(true, context)
            else
                Logger.printLog("grantConsent error: %s ", null)

        fun removeConsent(context: Context?) =
            if (context != null)
                AppLovinPrivacySettings.setHasUserConsent(false, context)
            else
                Logger.printLog("removeConsent error: %s ", null)

        fun isTablet(context: Context): Boolean =
            AppLovinSdkUtils.isTablet(context)

        /**
         * Sends an "ad_sdk_data" event with default priority. Its payload holds the SDK-reported
         * country, the connection type, "maxInitialized" as the event, and the mediation fields
         * added by `putMediation`.
         */
        private fun notifyInitialized(ctx: Context, listener: FAdsApplovinMaxListener, country: String) {
            val data = HashMap<String, String>()
            data["country"] = country
            data["connection"] = NetworkState.getConnectionType(ctx, false)
            data["event"] = "maxInitialized"
            FAdsConfigUtils.putMediation(data)

            listener
                .FAdsEvent("ad_sdk_data", data,
                    FAdsEventPriority.DEFAULT.value
                )
        }

        /**
         * Each call runs `onInitComplete` along one of three paths. On success it runs from the
         * SDK's completion callback. On a setup exception it runs from the catch block. On a
         * repeated call it runs immediately. Only the first call stores ids and configures the
         * SDK.
         */
        fun initialize(
            context: Context,
            listener: FAdsApplovinMaxListener?,
            onInitComplete: () -> Unit,
            userIdentifier: String?,
            testDeviceAdvertisingId: String?,
            adUnitIds: List<String>?,
            isVerboseLogging: Boolean,
        ) {

            // The flag is set before any setup, so a first attempt that fails still counts as
            // initialized and later calls will not retry.
            if (initialized.get().not()) {
                initialized.set(true)
                // Stored unfiltered, so blank entries stay in the list that `isAdUnitAllowed`
                // checks.
                this.adUnitIds = adUnitIds

                try {
                    // The SDK key comes from manifest metadata and may be null if it is absent.
                    val initConfigBuilder = AppLovinSdkInitializationConfiguration
                        .builder(context.getSdkKey()).setMediationProvider(
                            "max"
                        )
                    setUserIdentifier(
                        context,
                        userId = userIdentifier
                    )
                    setVerboseLogging(
                        context,
                        isVerbose = isVerboseLogging
                    )
                    // A null list becomes an empty one, and entries rejected by `isNonBlank` are
                    // dropped before reaching the SDK.
                    val adUnits = adUnitIds?.filter { it.isNonBlank() } ?: listOf()
                    initConfigBuilder.setAdUnitIds(adUnits)
                    // A usable test id is passed as a single-entry list and a warning is logged.
                    // Otherwise an empty list is set explicitly.
                    if (testDeviceAdvertisingId.isNonBlank()) {
                        initConfigBuilder.setTestDeviceAdvertisingIds(
                            listOf(testDeviceAdvertisingId)
                        )
                        Logger.printLog(
                            "!!!_Attention for the developer_!!!, " +
                                    "testDeviceAdvertisingIds: %s ",
                            testDeviceAdvertisingId
                        )
                    } else {
                        initConfigBuilder.setTestDeviceAdvertisingIds(listOf())
                    }
                    val sdkConfig = initConfigBuilder.build()

                    // The completion callback forwards the configuration's country code to
                    // `notifyInitialized`, but only when a listener exists, then signals
                    // completion.
                    AppLovinSdk
                        .getInstance(context)
                        .initialize(
                            sdkConfig
                        ) {
                            sdkConfiguration ->
                            initialized.set(true)
                            if (listener != null) {
                                val country = sdkConfiguration.countryCode
                                notifyInitialized(context, listener, country)
                            }
                            onInitComplete()
                        }
                } catch (ex: Exception) {
                    // Reports the exception message under "initialize_sdk_error" in an "ad_assert"
                    // event. Completion is still signalled so callers are not left waiting.
                    if (listener != null) {
                        val report = HashMap<String, String?>()
                        report["initialize_sdk_error"] = ex.message
                        FAdsConfigUtils.putMediation(report)

                        listener.FAdsEvent(
                            "ad_assert",
                            report,
                            FAdsEventPriority.DEFAULT.value,
                        )
                    }
                    initialized.set(true)
                    onInitComplete()
                }
            } else {
                // A repeated call logs and completes at once, leaving the SDK configuration and
                // stored ids untouched.
                Logger.printLog(
                    "Error, AppLovinSdk isMaxSdkInitialized:" +
                            " %s ", true
                )
                onInitComplete()
            }
        }

        /**
         * Only `isOptOut` changes SDK state, by setting do-not-sell to its value; `isCCPApply` is
         * only logged. With a null context nothing is set.
         */
        fun setCcpa(
            context: Context?,
            isCCPApply: Boolean,
            isOptOut: Boolean
        ) {
            if (context != null) {
                if (isOptOut) AppLovinPrivacySettings.setDoNotSell(
                    true,
                    context
                )
                else AppLovinPrivacySettings.setDoNotSell(
                    false,
                    context
                )
                Logger.printLog("isCCPApply: %s ", isCCPApply)
                Logger.printLog("isOptOut: %s ", isOptOut)
            } else {
                Logger.printLog("setCCPA error, context is null: %s ", context)
            }
        }

        /**
         * The debugger flag is written first, and the mediation debugger opens only when
         * `showDebugger` is true. A null context does nothing.
         */
        fun setCreativeDebugger(
            context: Context?,
            isCreativeDebugger: Boolean,
            showDebugger: Boolean
        ) {
            if (context != null) {
                AppLovinSdk.getInstance(context).settings
                    .isCreativeDebuggerEnabled = isCreativeDebugger
                if (showDebugger) {
                    AppLovinSdk
                        .getInstance(context)
                        .showMediationDebugger()
                }
            }
        }


        /**
         * Subscribes the listener to the "ad_callback_blocked_after_hidden" topic. A null context
         * does nothing.
         */
        fun subscribe(context: Context?, listener: AppLovinCommunicatorSubscriber) =
            trySafety {
                context?.let {
                    AppLovinCommunicator.getInstance(it).subscribe(listener, "ad_callback_blocked_after_hidden")
                }
            }

        /**
         * Null counts as zero; for example, 1.5 seconds gives 1500.0.
         */
        fun toMillis(seconds: Double?): Double = (seconds ?: 0.0) * 1_000.0

        // No stored ad unit ids or an empty id lets every ad unit through.
        fun isAdUnitAllowed(adUnitId: String?): Boolean =
            isAdUnitIdsEmpty() || adUnitId?.length == 0 ||
                    adUnitId != null && adUnitIds?.firstOrNull { it == adUnitId } != null

        private fun isAdUnitIdsEmpty(): Boolean = adUnitIds.isNullOrEmpty()

        /**
         * Reads "applovin.sdk.key" from the app's manifest metadata. A missing bundle or key
         * yields null, and an unknown package name is logged before returning null.
         */
        private fun Context.getSdkKey(): String? {
            return try {
                val applicationInfo =
                    packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.GET_META_DATA
                    )
                val bundle =
                    applicationInfo.metaData

                bundle?.getString("applovin.sdk.key")
            } catch (ex: PackageManager.NameNotFoundException) {
                Logger.printLog("Failed to read getAppLovinSdkKey from manifest: %s ", ex.localizedMessage)
                null
            }
        }
    }

}
