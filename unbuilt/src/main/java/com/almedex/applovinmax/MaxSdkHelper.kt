/*
 * Wraps AppLovin MAX SDK calls in static helpers for initialization, banner sizing, targeting,
 * privacy consent and debug settings. Initialization flows from initializeMax through
 * createMaxSettings into FadsApplovinMaxWrapper, and a failure there becomes an ad_assert listener
 * event plus a reportError call. Most setters skip their work on a null context and run inside
 * runSafely, so failures are logged rather than thrown. configureDebugTools, isTablet and the
 * consent methods have no such wrapper. Each call gets the SDK through AppLovinSdk.getInstance, so
 * no state is kept here.
 */
package com.almedex.applovinmax

import android.app.Activity
import android.content.Context
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.applovin.sdk.AppLovinSdkUtils
import com.almedex.applovinmax.cmp.FAdsApplovinMaxSettings
import com.almedex.applovinmax.cmp.api.FadsApplovinMaxWrapper

class MaxSdkHelper {
    companion object {

        /**
         * Null counts as zero. For example, 2.5 gives 2500.0, kept as a Double, unlike
         * secondsToMillis.
         */
        internal fun toMillis(time: Double?): Double {
            return (time ?: 0.0) * 1000
        }

        /**
         * Returns 0 when the SDK conversion throws.
         */
        internal fun convertDpToPx(context: Context, dp: Int): Int {
            var value = 0
            try {
                value = AppLovinSdkUtils.dpToPx(context, dp)
            } catch (e: Exception) {
                LogUtils.Logger.writeLog("convertDpToPx error: %s ", e.localizedMessage)
            }
            return value
        }

        internal fun getBannerSize(
            activity: Activity,
            isApplovinDevice: Boolean,
            isAdaptive: Boolean
        ): MaxBanner.BannerSize {
            // The size starts at 0x0. If anything inside runSafely throws, the object comes back
            // with whatever fields were already set.
            val correctSize = MaxBanner.BannerSize(0, 0)
            runSafely {
                val bannerSize = MaxAdFormat.BANNER.getAdaptiveSize(activity)
                val leaderSize = MaxAdFormat.LEADER.getAdaptiveSize(activity)

                val banner = MaxAdFormat.BANNER.size
                val leader = MaxAdFormat.LEADER.size

                // isApplovinDevice picks the LEADER format and otherwise BANNER. isAdaptive then
                // picks between the activity-dependent adaptive size and the format's fixed dp
                // size.
                if (isApplovinDevice) {
                    if (isAdaptive) {
                        correctSize.height = leaderSize.height
                        correctSize.width = leaderSize.width
                    } else {
                        correctSize.height = leader.height
                        correctSize.width = leader.width
                    }
                } else {
                    if (isAdaptive) {
                        correctSize.height = bannerSize.height
                        correctSize.width = bannerSize.width
                    } else {
                        correctSize.height = banner.height
                        correctSize.width = banner.width
                    }
                }
                // The pixel values come from the dp values chosen above, so they must be computed
                // after the branch.
                correctSize.heightPx = convertDpToPx(activity, correctSize.height)
                correctSize.widthPx = convertDpToPx(activity, correctSize.width)
            }
            return correctSize
        }

        /**
         * Never throws: any exception gives settings wrapping null, which initializeMax still
         * passes on to the wrapper.
         */
        private fun createMaxSettings(
            context: Context?,
            initUnitId: MutableList<String>?,
            testDevices: String?,
            verboseLogging: Boolean
        ): FAdsApplovinMaxSettings {
            return try {
                val settings = AppLovinSdkSettings(context)
                settings.setVerboseLogging(verboseLogging)
                // A single id string is wrapped in a one-item list.
                if (isNonEmptyString(testDevices)) {
                    settings.testDeviceAdvertisingIds = arrayListOf(testDevices)
                    LogUtils.Logger.writeLog(
                        "!!!_Attention for the developer_!!!, testDeviceAdvertisingIds: %s ", testDevices
                    )
                }
                // Initialization ad unit ids are set only when there is a context and a non-empty
                // list, with items failing isNonBlankString dropped. Both branches return the same
                // settings object.
                return if (context != null && !initUnitId.isNullOrEmpty()) {
                    val newList = mutableListOf<String>()
                    for (item in initUnitId) {
                        if (isNonBlankString(item)) newList.add(item)
                    }
                    settings.initializationAdUnitIds = newList
                    FAdsApplovinMaxSettings(max = settings)
                } else {
                    FAdsApplovinMaxSettings(max = settings)
                }
            } catch (e: Exception) {
                LogUtils.Logger.writeLog("setUpSelectiveInit error: %s ", e.localizedMessage)
                FAdsApplovinMaxSettings(max = null)
            }
        }

        /**
         * Subscribes to the communicator topic ad_callback_blocked_after_hidden. A null context
         * does nothing.
         */
        internal fun subscribeBlockedAdCallback(
            context: Context?,
            subscriber: AppLovinCommunicatorSubscriber
        ) {
            runSafely {
                if (context != null) {
                    AppLovinCommunicator.getInstance(context)
                        .subscribe(subscriber, "ad_callback_blocked_after_hidden")
                }
            }
        }

        @Suppress("LongParameterList")
        internal fun initializeMax(
            context: Context,
            listener: FAdsApplovinMaxListener?,
            onInitComplete: () -> Unit,
            sdkKey: String?,
            testDevices: String?,
            initUnitIds: MutableList<String>?,
            verboseLogging: Boolean
        ) {
            // createMaxSettings catches its own exceptions, so this handler only sees failures
            // raised by the wrapper call itself.
            try {
                FadsApplovinMaxWrapper.FAdsInitializeApplovinMax(
                    context,
                    "max",
                    sdkKey,
                    createMaxSettings(
                        context,
                        initUnitIds,
                        testDevices,
                        verboseLogging
                    ),
                    onInitComplete
                )
            } catch (e: Exception) {
                // When listener is null, no event is sent and the failure is only passed to
                // reportError.
                listener?.FAdsEvent(
                    "ad_assert",
                    HashMap<String, String?>().apply {
                        put("initialize_sdk_error", e.message)
                        addMediationTag(this)
                    },
                    EventType.DEFAULT.value
                )
                reportError(ErrorType.INITIALIZATION_APPLOVIN_MAX, "ap_er_${e.message}")
            }
        }

        /**
         * Returns null when the context is null or the lookup throws. The captured var carries the
         * value out of the lambda.
         */
        internal fun getKeywords(context: Context?): MutableList<String>? {
            var keywords: MutableList<String>? = null
            runSafely {
                if (context != null) {
                    keywords = AppLovinSdk.getInstance(context).targetingData.keywords
                }
            }
            return keywords
        }

        /**
         * A null keywords list is passed straight to the SDK, and a null context makes no change.
         */
        internal fun setKeywords(context: Context?, keywords: MutableList<String>?) {
            runSafely {
                if (context != null) AppLovinSdk.getInstance(context).targetingData.keywords =
                    keywords
            }
        }

        /**
         * Both context and id must be non-null, or nothing is set.
         */
        internal fun setUserId(context: Context?, id: String?) {
            runSafely {
                if (context != null && id != null) {
                    AppLovinSdk.getInstance(context).userIdentifier = id
                }
            }
        }

        /**
         * Not wrapped in runSafely, so SDK exceptions reach the caller. The creative debugger flag
         * is always applied, but the mediation debugger opens only when shouldShowTestSuite is
         * true.
         */
        internal fun configureDebugTools(
            context: Context?,
            isCreativeDebuggerEnabled: Boolean,
            shouldShowTestSuite: Boolean
        ) {
            if (context != null) {
                val sdk = AppLovinSdk.getInstance(context)
                sdk.settings.isCreativeDebuggerEnabled = isCreativeDebuggerEnabled
                if (shouldShowTestSuite) sdk.showMediationDebugger()
            }
        }

        internal fun isTablet(context: Context): Boolean {
            return AppLovinSdkUtils.isTablet(context)
        }

        /**
         * Needs a non-null activity and a value that passes isNonBlankString. keyType itself is
         * not checked.
         */
        internal fun setExtraParameter(activity: Activity?, keyType: String, value: String?) {
            runSafely {
                if (activity != null && value != null && isNonBlankString(value)) {
                    AppLovinSdk.getInstance(activity).settings.setExtraParameter(keyType, value)
                }
            }
        }

        /**
         * Stores the network name under the test_mode_network extra parameter. An empty name is
         * skipped.
         */
        internal fun setTestModeNetwork(activity: Activity?, networkName: String) {
            runSafely {
                if (activity != null && networkName.isNotEmpty()) {
                    AppLovinSdk.getInstance(activity).settings.setExtraParameter(
                        "test_mode_network",
                        networkName
                    )
                }
            }
        }

        /**
         * A null context only logs. No exception handling wraps the SDK call.
         */
        internal fun grantConsent(context: Context?) {
            if (context != null) {
                AppLovinPrivacySettings.setHasUserConsent(true, context)
            } else LogUtils.Logger.writeLog("grantConsent error: %s ", null)
        }

        /**
         * The do-not-sell flag mirrors isOptOut. isCCPApply does not change any setting and is
         * only logged.
         */
        internal fun setCcpaConsent(context: Context?, isCCPApply: Boolean, isOptOut: Boolean) {
            if (context != null) {
                if (isOptOut) AppLovinPrivacySettings.setDoNotSell(true, context)
                else AppLovinPrivacySettings.setDoNotSell(false, context)
                LogUtils.Logger.writeLog("isCCPApply: %s ", isCCPApply)
                LogUtils.Logger.writeLog("isOptOut: %s ", isOptOut)
            } else LogUtils.Logger.writeLog(
                "setCCPA error, context is null: %s ",
                null
            )
        }

        internal fun removeConsent(context: Context?) {
            if (context != null) {
                AppLovinPrivacySettings.setHasUserConsent(false, context)
            } else LogUtils.Logger.writeLog("removeConsent error: %s ", null)
        }

        /**
         * Changes verbose logging on the live SDK instance, separately from the value given to
         * createMaxSettings at initialization.
         */
        internal fun setVerboseLogging(activity: Activity?, enabled: Boolean) {
            runSafely {
                if (activity != null) {
                    AppLovinSdk.getInstance(activity).settings.setVerboseLogging(enabled)
                }
            }
        }
    }
}
