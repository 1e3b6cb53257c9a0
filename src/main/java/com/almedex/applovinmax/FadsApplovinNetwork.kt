/*
 * Wraps the AppLovin MAX SDK in a static-only facade that covers privacy flags, debug and test
 * settings, SDK extra parameters, banner sizing, revenue-to-CPM conversion and SDK start-up.
 * During start-up, initialize builds AppLovinSdkSettings through setUpMAXSettings and hands them,
 * with onInitComplete, to FadsApplovinMaxWrapper. If that throws, the error is reported through
 * the listener and stored through FAdsLogger. The selective-init ad unit list captured by
 * initialize is shared companion state that isPossibleUseAdUnit reads later, so filtering only
 * takes effect after initialize has run. Most setters take a nullable Context or Activity and skip
 * the SDK call when it is null, and many run inside trySafety.
 */
package com.almedex.applovinmax

import android.app.Activity
import android.content.Context
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.applovin.sdk.AppLovinSdkUtils
import com.almedex.applovinmax.banner.data.FAdsBannerSize
import com.almedex.applovinmax.cmp.FAdsApplovinMaxSettings
import com.almedex.applovinmax.cmp.api.FadsApplovinMaxWrapper
import com.almedex.applovinmax.logs.LogManager
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("MemberVisibilityCanBePrivate")
class FadsApplovinNetwork private constructor() {
    companion object {
        /**
         * Only read in this class: while it is false, initialize overwrites the stored
         * selective-init list, so once it becomes true, later initialize calls keep the earlier
         * list.
         */
        val isMaxSdkInitialized: AtomicBoolean = AtomicBoolean(false)
        /**
         * When this is null or empty, selective init is off and isPossibleUseAdUnit allows every
         * ad unit.
         */
        private var adUnitsSelectiveInit: MutableList<String?>? = null

        /**
         * These are key strings for AppLovin SDK extra parameters and suit the keyType argument of
         * setUpSequentialCaching; the SDK receives the string value, not the constant name.
         */
        const val MEDIATION_DISABLE_AUTO_REFRESH_CACHING_BANNER =
            "allow_pause_auto_refresh_immediately"
        const val MEDIATION_SEQUENTIAL_CACHING = "disable_b2b_ad_unit_ids"
        const val MEDIATION_SEQUENTIAL_CACHING_BANNER = "disable_precache"
        const val MEDIATION_DISABLE_AUTO_RETRIES =  "disable_auto_retries"

        /**
         * Method grantConsent grants user consent to AppLovin SDK
         *
         * @param context
         */
        fun grantConsent(context: Context?) {
            // With a null context the consent flag is left unchanged and only a log line is
            // written.
            if (context != null) {
                AppLovinPrivacySettings.setHasUserConsent(true, context)
            } else LogManager.writeLogs("grantConsent error: %s ", null)
        }

        /**
         * Method removeConsent revokes user consent to AppLovin SDK
         *
         * @param context
         */
        fun removeConsent(context: Context?) {
            if (context != null) {
                AppLovinPrivacySettings.setHasUserConsent(false, context)
            } else LogManager.writeLogs("removeConsent error: %s ", null)
        }

        /**
         * Method setCCPA sets the consent to AppLovin MAX SDK about CCPA
         *
         * @param context
         * @param isCcpaApplied
         * @param isOptOut
         */
        fun setCCPA(context: Context?, isCcpaApplied: Boolean, isOptOut: Boolean) {
            if (context != null) {
                // The do-not-sell flag follows isOptOut alone; isCcpaApplied is only logged and
                // does not change SDK state.
                if (isOptOut) {
                    AppLovinPrivacySettings.setDoNotSell(true, context)
                } else {
                    AppLovinPrivacySettings.setDoNotSell(false, context)
                }
                LogManager.writeLogs("isCCPApply: %s ", isCcpaApplied)
                LogManager.writeLogs("isOptOut: %s ", isOptOut)
            } else {
                LogManager.writeLogs("setCCPA error, context is null: %s ", null)
            }
        }

        /**
         * Method calculateBannerSize allows you to calculate size of applovin banners
         *
         * @param isLeader boolean for detecting banner format
         * @param activity
         * @return
         */
        fun calculateBannerSize(
            activity: Activity,
            isLeader: Boolean,
            isAdaptiveBanner: Boolean
        ): FAdsBannerSize {
            // The size starts as 0x0, so any field that is not assigned below reaches the caller
            // as 0.
            val size = FAdsBannerSize(0, 0)
            trySafety {
                // Both adaptive sizes are looked up on every call, even though at most one of them
                // is used.
                val leaderAdaptive = MaxAdFormat.LEADER.getAdaptiveSize(activity)
                val banerAdaptive = MaxAdFormat.BANNER.getAdaptiveSize(activity)

                val leaderSize = MaxAdFormat.LEADER.size
                val bannerSize = MaxAdFormat.BANNER.size

                // The two flags pick one of four sources; for example, isLeader=false with
                // isAdaptiveBanner=true takes the BANNER adaptive width and height.
                if (isLeader) {
                    if (isAdaptiveBanner) {
                        size.bannerHeightDp = leaderAdaptive.height
                        size.bannerWidthDp = leaderAdaptive.width
                    } else {
                        size.bannerHeightDp = leaderSize.height
                        size.bannerWidthDp = leaderSize.width
                    }
                } else {
                    if (isAdaptiveBanner) {
                        size.bannerHeightDp = banerAdaptive.height
                        size.bannerWidthDp = banerAdaptive.width
                    } else {
                        size.bannerHeightDp = bannerSize.height
                        size.bannerWidthDp = bannerSize.width
                    }
                }
                // Pixel values come from the chosen dp values through convertDpToPx, which yields
                // 0 on error, so a 0 px result can mean the conversion failed.
                size.bannerHeightPx = convertDpToPx(activity, size.bannerHeightDp)
                size.bannerWidthPx = convertDpToPx(activity, size.bannerWidthDp)
            }
            return size
        }

        /**
         * Method convertDpToPx allows to convert dp to px
         *
         * @param context
         * @return
         */
        fun convertDpToPx(context: Context, dp: Int): Int {
            // Exceptions are logged and turned into 0 rather than passed on to the caller.
            return try {
                AppLovinSdkUtils.dpToPx(context, dp)
            } catch (e: Exception) {
                LogManager.writeLogs("convertDpToPx error: %s ", e.localizedMessage)
                0
            }
        }

        /**
         * Method enableVerboseLogs allows to enable mediation info
         *
         * @param enable
         */
        fun enableVerboseLogs(activity: Activity?, enable: Boolean) {
            trySafety {
                activity?.let {
                    AppLovinSdk.getInstance(it).settings.setVerboseLogging(enable)
                }
            }
        }

        /**
         * Method enableTestMode enables the creative debugger and optionally shows the mediation debugger
         *
         * @param context
         * @param showMAXDebugger
         */
        fun enableTestMode(context: Context?, creativeDebuggerRealtime: Boolean,
                           showMAXDebugger: Boolean) {
            if (context != null) {
                // The creative debugger setting is applied on every call, whatever value
                // showMAXDebugger has.
                AppLovinSdk.getInstance(context).settings.setCreativeDebuggerEnabled(
                    creativeDebuggerRealtime)
                // The mediation debugger opens only on request; a null context skips both steps
                // without logging.
                if (showMAXDebugger) {
                    AppLovinSdk.getInstance(context).showMediationDebugger()
                }
            }
        }

        /**
         * Method isTablet allows to detect a tablets.
         *
         * @param context
         * @return
         */
        fun isTablet(context: Context): Boolean {
            return AppLovinSdkUtils.isTablet(context)
        }

        /**
         * Method muteAudio allows to mute audio inside of app
         *
         * @param context
         * @param mute
         */
        fun muteAudio(context: Context?, mute: Boolean) {
            trySafety {
                context?.let {
                    AppLovinSdk.getInstance(it).settings.isMuted = mute
                }
            }
        }

        /**
         * Method setUpTestNetworkOption allows you to set up testing networks
         *
         * @param networkName
         */
        fun setUpTestNetworkOption(activity: Activity?, networkName: String) {
            trySafety {
                activity?.let {
                    // An empty networkName is ignored, so this method cannot clear a test network
                    // that was set earlier.
                    if (networkName.isNotEmpty()) {
                        AppLovinSdk.getInstance(it).settings.setExtraParameter(
                            "test_mode_network", networkName
                        )
                    }
                }
            }
        }

        /**
         * Method setUpSequentialCaching sets the extra parameter [keyType] to [value] in AppLovin SDK settings
         */
        fun setUpSequentialCaching(activity: Activity?, keyType: String, value: String?) {
            trySafety {
                activity?.let {
                    // A null value, or one that fails isNotBlankOrNotEmpty, leaves any existing
                    // value for keyType unchanged.
                    if (value != null && value.isNotBlankOrNotEmpty()) {
                        AppLovinSdk.getInstance(it).settings.setExtraParameter(
                            keyType,
                            value)
                    }
                }
            }
        }

        /**
         * Method setUpUserId allows you to set unique user id to applovin
         *
         * @param context
         * @param userId
         */
        fun setUpUserId(context: Context?, userId: String?) {
            trySafety {
                context?.let {
                    // A null userId leaves the SDK user identifier as it was.
                    userId?.let { id ->
                        AppLovinSdk.getInstance(it).userIdentifier = id
                    }
                }
            }
        }

        /**
         * Method subscribeOnApplovinCommunicator subscribes to ad callbacks
         * blocked after the ad was hidden
         *
         * @param context
         * @param listener
         */
        fun subscribeOnApplovinCommunicator(
            context: Context?,
            listener: AppLovinCommunicatorSubscriber
        ) {
            trySafety {
                context?.let {
                    // The listener is subscribed to the "ad_callback_blocked_after_hidden" topic
                    // of the communicator that belongs to this context.
                    AppLovinCommunicator
                        .getInstance(it)
                        .subscribe(
                            listener,
                            "ad_callback_blocked_after_hidden"
                        )
                }
            }
        }

        /**
         * Method initialize manages initialization process of applovion MAX SDK
         *
         * @param context
         * @param mAdsApplovinMaxListener
         * @param onInitComplete
         * @param userIdentifier
         * @param testDeviceAdvertisingId
         * @param adUnitsSelectiveInit
         * @param verboseLogging
         */
        fun initialize(
            context: Context,
            mAdsApplovinMaxListener: FAdsApplovinMaxListener?,
            onInitComplete: () -> Unit,
            userIdentifier: String?,
            testDeviceAdvertisingId: String?,
            adUnitsSelectiveInit: MutableList<String?>?,
            verboseLogging: Boolean
        ) {
            // The argument is stored for isPossibleUseAdUnit only while the initialized flag is
            // false; the SDK settings below always use the argument passed on this call.
            if (!isMaxSdkInitialized.get()) {
                this.adUnitsSelectiveInit = adUnitsSelectiveInit
            }
            try {
                // setUpMAXSettings runs before the wrapper call and catches its own errors,
                // falling back to FAdsApplovinMaxSettings(null), so this catch mostly sees
                // failures from the wrapper itself.
                FadsApplovinMaxWrapper.FAdsInitializeApplovinMax(context,
                    MEDIATION_PROVIDER,
                    userIdentifier,
                    setUpMAXSettings(context, adUnitsSelectiveInit,
                        testDeviceAdvertisingId,
                        verboseLogging),
                    onInitComplete
                )
            } catch (e: Exception) {
                // The failure becomes an "ad_assert" event carrying the exception message and the
                // mediation version fields; with a null listener only the stored log below
                // remains.
                mAdsApplovinMaxListener?.FAdsEvent(
                    "ad_assert",
                    hashMapOf<String, String?>().apply {
                        put("initialize_sdk_error", e.message)
                        FAdsUtils.setMediationVersionV3(this)
                    },
                    EventLevel.DEFAULT.level())
                // The stored log is tagged with the initialization state and prefixed "ap_er_" so
                // it can be told apart from other entries.
                FAdsLogger.storeLog(
                    FAdsState.INITIALIZATION_APPLOVIN_MAX,
                    "ap_er_" + e.message
                )
            }
        }

        /**
         * Returns true when no selective list was stored or the stored list is empty.
         */
        private fun checkThatSelectiveInitIsNotActive(): Boolean {
            return adUnitsSelectiveInit == null || adUnitsSelectiveInit.isNullOrEmpty()
        }

        /**
         * Method isPossibleUseAdUnit helps to manage selective init of applovin
         * @param adUnitId
         * @return
         */
        fun isPossibleUseAdUnit(adUnitId: String?): Boolean {
            // Worked cases with stored list ["a","b"]: "a" gives true, "c" gives false, null gives
            // false, and "" gives true because the empty check sends it to the else branch; with
            // no list stored, every id gives true.
            return if (!checkThatSelectiveInitIsNotActive() && adUnitId?.isEmpty() != true) {
                if (adUnitId == null) return false
                // A linear scan in which the return inside forEach exits the whole function on the
                // first match.
                adUnitsSelectiveInit?.forEach { selectiveAdUnitId ->
                    if (selectiveAdUnitId == adUnitId) {
                        return true
                    }
                }
                false
            } else {
                true
            }
        }

        /**
         * Method setUpMAXSettings sets up default needed settings for applovin MAX SDK
         * @param context
         * @param adUnitsSelectiveInit
         * @param testDeviceAdvertisingId
         * @param verboseLogging
         * @return
         */
        private fun setUpMAXSettings(
            context: Context?,
            adUnitsSelectiveInit: MutableList<String?>?,
            testDeviceAdvertisingId: String?,
            verboseLogging: Boolean
        ): FAdsApplovinMaxSettings {
            return try {
                // The settings are built from the given context; any exception from here to the
                // end of the block is caught below.
                val initConfiguration = AppLovinSdkSettings(context)
                with(initConfiguration) {
                    setVerboseLogging(verboseLogging)

                    // Only one test device ID can be registered, and a new one replaces any
                    // earlier list.
                    if (testDeviceAdvertisingId.isNotNullNotBlankNotEmpty()) {
                        val devices: MutableList<String?> = mutableListOf()
                        devices.add(testDeviceAdvertisingId)
                        testDeviceAdvertisingIds = devices
                        LogManager.writeLogs(
                            "!!!_Attention for the developer_!!!, testDeviceAdvertisingIds: %s ",
                            testDeviceAdvertisingId
                        )
                    }

                    // The selective ad unit ids are set only when both the context and the list
                    // are non-null and the list is non-empty, and only entries that pass
                    // isNotBlankOrNotEmpty are kept; every branch wraps the same configuration
                    // object.
                    if (context != null && adUnitsSelectiveInit != null) {
                        if (adUnitsSelectiveInit.isNotEmpty()) {
                            val selectiveInit: MutableList<String> = mutableListOf()
                            adUnitsSelectiveInit.forEach { selectiveAdUnitId ->
                                if (selectiveAdUnitId.isNotBlankOrNotEmpty()) {
                                    selectiveInit.add(selectiveAdUnitId!!)
                                }
                            }
                            setInitializationAdUnitIds(selectiveInit)
                            FAdsApplovinMaxSettings(initConfiguration)
                        } else {
                            FAdsApplovinMaxSettings(initConfiguration)
                        }
                    } else {
                        FAdsApplovinMaxSettings(initConfiguration)
                    }
                }
            } catch (e: Exception) {
                LogManager.writeLogs(
                    "setUpSelectiveInit error: %s ",
                    e.localizedMessage)
                // On any failure the wrapper gets null instead of partly configured settings.
                FAdsApplovinMaxSettings(null)
            }
        }

        fun convertToCPM(adValue: Double?): Double {
            // Scales revenue per impression to revenue per thousand impressions; for example,
            // 0.0025 becomes 2.5, and null becomes 0.0.
            return (adValue ?: DEFAULT_DOUBLE_REVENUE_EMPTY) * MEDIATION_CPM_VALUE
        }

        /**
         * A null ad or null revenue becomes 0.0 before the conversion.
         */
        fun convertToCPM(ad: MaxAd?): Double {
            return convertToCPM(
                adValue = ad?.revenue ?: DEFAULT_DOUBLE_REVENUE_EMPTY
            )
        }
    }
}
