/*
 * Wraps calls to the AppLovin SDK as stateless companion functions, most of which take a Context
 * or Activity that may be null and skip the call when it is null. Most setters run their work
 * inside runSafely; setCcpa, configureDebugger and the consent functions instead branch on null
 * and log. initialize builds AppLovinSdkSettings through buildSettings and passes them, the SDK
 * key and a completion callback to FadsApplovinMaxWrapper. If that call throws, the exception is
 * reported as an ad_assert event and as a collected log entry. getAdSize picks one of four MAX
 * banner sizes and derives pixel sizes through convertDpToPx.
 */
package com.almedex.applovinmax

import android.app.Activity
import android.content.Context
import banner.FAdsBannerSize
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.applovin.sdk.AppLovinSdkUtils
import com.almedex.applovinmax.cmp.FAdsApplovinMaxSettings
import com.almedex.applovinmax.cmp.api.FadsApplovinMaxWrapper
import logging.FAdsLogger

internal class FAdsApplovinSdkHelper {
    companion object {

        /**
         * A null activity leaves the verbose flag unchanged.
         */
        fun setVerboseLogging(activity: Activity?, isVerbose: Boolean) {
            runSafely {
                activity?.let {
                    AppLovinSdk.getInstance(activity).settings.isVerboseLogging =
                        isVerbose
                }
            }
        }

        fun setExtraParameter(activity: Activity?, keyType: String, isType: String?) {
            runSafely {
                activity?.let {
                    // The value is stored only if it is non-null and passes isNonEmpty, so passing
                    // null leaves any earlier value for keyType in place.
                    if (isType != null && isType.isNonEmpty()) {
                        AppLovinSdk.getInstance(activity).settings.setExtraParameter(
                            keyType,
                            isType
                        )
                    }
                }
            }
        }

        fun setTestModeNetwork(activity: Activity?, networkName: String) {
            runSafely {
                activity?.let {
                    // An empty network name skips the call, so test_mode_network keeps any value
                    // set earlier.
                    if (networkName.isNotEmpty()) {
                        AppLovinSdk.getInstance(activity).settings.setExtraParameter(
                            "test_mode_network",
                            networkName
                        )
                    }
                }
            }
        }

        /**
         * isOptOut maps straight to the do-not-sell flag, and isCCPApply only appears in the log.
         * There is no runSafely here, so an exception from the privacy call reaches the caller.
         */
        fun setCcpa(context: Context?, isCCPApply: Boolean, isOptOut: Boolean) {
            if (context != null) {
                if (isOptOut) {
                    AppLovinPrivacySettings.setDoNotSell(true, context)
                } else {
                    AppLovinPrivacySettings.setDoNotSell(false, context)
                }
                FAdsLogger.log("isCCPApply: %s ", isCCPApply)
                FAdsLogger.log("isOptOut: %s ", isOptOut)
            } else {
                FAdsLogger.log("setCCPA error, context is null: %s ", null)
            }
        }

        fun setUserIdentifier(context: Context?, userIdentifier: String?) {
            runSafely {
                // Both context and identifier must be non-null; otherwise the SDK's earlier
                // identifier is left untouched.
                if (context != null && userIdentifier != null) {
                    AppLovinSdk.getInstance(context).setUserIdentifier(userIdentifier)
                }
            }
        }

        fun setKeywords(context: Context?, keywords: List<String>?) {
            runSafely {
                if (context != null) {
                    // Unlike the string setters, this hands a null keyword list to the SDK as is.
                    AppLovinSdk.getInstance(context).targetingData.setKeywords(keywords)
                }
            }
        }

        fun getKeywords(context: Context?): List<String>? {
            // result stays null when context is null or the block does not reach the assignment,
            // so callers cannot tell these cases apart.
            var result: List<String>? = null
            runSafely {
                if (context != null) {
                    result = AppLovinSdk.getInstance(context).targetingData.keywords
                }
            }
            return result
        }

        fun setMuted(context: Context?, muted: Boolean) {
            runSafely {
                if (context != null) {
                    AppLovinSdk.getInstance(context).settings.isMuted = muted
                }
            }
        }

        fun subscribe(
            context: Context?,
            listener: AppLovinCommunicatorSubscriber
        ) {
            runSafely {
                if (context != null) {
                    // Registers the listener only for the ad_callback_blocked_after_hidden topic.
                    AppLovinCommunicator.getInstance(context).subscribe(
                        listener,
                        "ad_callback_blocked_after_hidden"
                    )
                }
            }
        }

        fun initialize(
            context: Context,
            fAdsApplovinMaxListener: FAdsApplovinMaxListener?,
            onInitComplete: () -> Unit,
            sdkKey: String?,
            advertisingId: String?,
            fAdsAdUnitIds: List<String>?,
            isVerboseLogging: Boolean
        ) {
            // buildSettings runs before the wrapper call. onInitComplete is only handed to the
            // wrapper and is never invoked here, so it is not called when this call throws.
            try {
                FadsApplovinMaxWrapper.FAdsInitializeApplovinMax(
                    context,
                    AppLovinMediationProvider.MAX,
                    sdkKey,
                    buildSettings(context, fAdsAdUnitIds, advertisingId, isVerboseLogging),
                    onInitComplete
                )
            } catch (e: Exception) {
                // The listener, if present, gets an ad_assert event that carries the exception
                // message under initialize_sdk_error, plus whatever putMediation adds.
                fAdsApplovinMaxListener?.let {
                    val params = hashMapOf<String, String?>(
                        "initialize_sdk_error" to e.message
                    )
                    params.putMediation()
                    it.FAdsEvent(
                        "ad_assert",
                        params, FAdsEventPriority.DEFAULT.priority
                    )
                }
                // The entry is logged whether or not a listener exists. A null message is
                // concatenated as text, so it yields ap_er_null.
                FAdsLogCollector.addLog(
                    FAdsLogCategory.INITIALIZATION_APPLOVIN_MAX,
                    "ap_er_" + e.message
                )
            }
        }

        private fun buildSettings(
            context: Context?, fAdsAdUnitIds: List<String>?,
            advertisingId: String?,
            isVerboseLogging: Boolean
        ): FAdsApplovinMaxSettings {
            var fAdsApplovinSettings: FAdsApplovinMaxSettings
            // Any exception while building returns settings wrapping null instead of throwing, so
            // initialize still calls the wrapper.
            try {
                val settings = AppLovinSdkSettings(context)
                settings.isVerboseLogging = isVerboseLogging
                // A non-blank id registers exactly that one device as a test device and logs a
                // warning for the developer.
                if (advertisingId.isNotBlankString()) {
                    settings.testDeviceAdvertisingIds = arrayListOf(
                        advertisingId
                    )
                    FAdsLogger.log(
                        "!!!_Attention for the developer_!!!, testDeviceAdvertisingIds: %s ",
                        advertisingId
                    )
                }
                // With no context or no ad unit ids, initializationAdUnitIds is left unset.
                if (context == null || fAdsAdUnitIds.isNullOrEmpty()) {
                    fAdsApplovinSettings = FAdsApplovinMaxSettings(settings)
                } else {
                    val adUnitIds: MutableList<String> = mutableListOf()
                    // Entries that fail isNonEmpty are dropped; if every entry is dropped, an
                    // empty list is set.
                    fAdsAdUnitIds.forEach {
                        if (it.isNonEmpty())
                            adUnitIds.add(it)
                    }
                    settings.initializationAdUnitIds = adUnitIds
                    fAdsApplovinSettings = FAdsApplovinMaxSettings(settings)
                }

            } catch (e: Exception) {
                FAdsLogger.log("setUpSelectiveInit error: %s ", e.localizedMessage)
                fAdsApplovinSettings = FAdsApplovinMaxSettings(null)
            }
            return fAdsApplovinSettings
        }

        fun getAdSize(
            activity: Activity,
            isLeaderBoard: Boolean,
            isAdaptiveBanner: Boolean
        ): FAdsBannerSize {
            // The size starts at zero width and height. These zeros are returned as is if the
            // block stops before assigning them.
            val data = FAdsBannerSize(0, 0)
            runSafely {
                val leader = MaxAdFormat.LEADER
                val adaptiveLeaderSize = leader.getAdaptiveSize(activity)
                val banner = MaxAdFormat.BANNER
                val adaptiveBannerSize = banner.getAdaptiveSize(activity)

                val leaderSize = leader.size
                val bannerSize = banner.size
                // isLeaderBoard chooses LEADER over BANNER, and isAdaptiveBanner chooses the
                // activity-dependent adaptive size over the fixed one. For example, false and
                // false give BANNER's fixed size.
                if (isLeaderBoard) {
                    if (isAdaptiveBanner) {
                        data.height = adaptiveLeaderSize.height
                        data.width = adaptiveLeaderSize.width
                    } else {
                        data.height = leaderSize.height
                        data.width = leaderSize.width
                    }
                } else {
                    if (isAdaptiveBanner) {
                        data.height = adaptiveBannerSize.height
                        data.width = adaptiveBannerSize.width
                    } else {
                        data.height = bannerSize.height
                        data.width = bannerSize.width
                    }
                }
                // Pixel sizes come from the chosen dp values. A failed conversion gives 0 pixels,
                // while the dp size stays set.
                data.pxHeight = convertDpToPx(activity, data.height)
                data.pxWidth = convertDpToPx(activity, data.width)
            }
            return data
        }

        fun configureDebugger(
            context: Context?,
            isCreativeDebuggerEnable : Boolean,
            isLogCallbackEnable: Boolean
        ) {
            // A null context skips both settings without logging.
            if (context != null) {
                AppLovinSdk.getInstance(context).settings.isCreativeDebuggerEnabled =
                    isCreativeDebuggerEnable
                // The creative debugger flag is always written, but the mediation debugger screen
                // opens only when isLogCallbackEnable is true.
                if (isLogCallbackEnable)
                    AppLovinSdk.getInstance(context).showMediationDebugger()
            }
        }

        fun grantConsent(context: Context?) {
            if (context != null)
                // A null context only logs, and the consent state is left unchanged.
                AppLovinPrivacySettings.setHasUserConsent(true, context) else FAdsLogger.log(
                "grantConsent error: %s ",
                null
            )
        }

        fun removeConsent(context: Context?) {
            if (context != null)
                // Same as grantConsent but records that consent is withdrawn.
                AppLovinPrivacySettings.setHasUserConsent(false, context) else FAdsLogger.log(
                "removeConsent error: %s ",
                null
            )
        }

        fun convertDpToPx(context: Context, dp: Int): Int {
            // Any exception falls back to 0, which getAdSize then stores as the pixel size.
            return try {
                AppLovinSdkUtils.dpToPx(context, dp)
            } catch (exception: Exception) {
                FAdsLogger.log("convertDpToPx error: %s ", exception.localizedMessage)
                0
            }
        }

        fun isTablet(context: Context): Boolean = AppLovinSdkUtils.isTablet(context)

        /**
         * Null counts as zero seconds, and the result is a Double in milliseconds, so 1.5 gives
         * 1500.0.
         */
        fun toMillis(seconds: Double?) = (seconds ?: 0.0) * 1000
    }
}
