/*
 * Static device helpers live in a companion object: screen density and size, dp/px/sp conversion,
 * orientation control, tablet detection, system language and advertising id lookup. Most helpers
 * read the Context or Activity resources on each call and keep no state. The exception is the
 * volatile advertising id field, which createAdvertisingIdOnlyForTestMode overwrites from a
 * background task and then passes to its callback. The orientation and language helpers catch
 * Throwable, log it through FadsProxyLogs and fall back to doing nothing or returning null.
 */
package com.almedex.fadscontroler

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowInsets
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale

class FAdsDeviceManager {
    companion object {
        /**
         * Starts as KEY_ADVERTISING_ID and keeps the last id read. Volatile makes the write done
         * inside the background task visible to the later read that feeds the callback. When
         * tracking is limited, the field keeps whatever it held before, which may be an id from an
         * earlier call.
         */
        @Volatile
        private var advertisingIdClient = KEY_ADVERTISING_ID

        /** Return DPI device's screen density. */
        fun getDisplayDensityDp(context: Context): Int {
            // densityDpi is the dots-per-inch bucket, not a dp value; for example, it is 480 on an
            // xxhdpi screen.
            val displayDensityDp = context.resources.displayMetrics.densityDpi
            FadsProxyLogs.writeLogs("getDisplayDensityDp: %s", displayDensityDp)
            return displayDensityDp
        }

        fun lockPortraitOrientation(activity: Activity?) {
            try {
                activity?.apply {
                    // The assignment is skipped when the activity is already portrait, so repeat
                    // calls write nothing. A null activity makes the whole call a no-op.
                    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            } catch (ex: Throwable) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  lockPortraitOrientation: %s", ex.localizedMessage)
            }
        }

        /**
         * applyDimension multiplies by the display density and toInt truncates; with density 2.75,
         * 10 dp gives 27.5, which becomes 27 px.
         */
        fun dpToPx(context: Context, dp: Int): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()

        /**
         * The pixel value is truncated before it is divided. With density 2.75 and font scale 1.0,
         * 10 dp becomes 27 px, and 27 / 2.75 = 9.8 truncates to 9.
         */
        fun dpToSp(context: Context, dp: Int): Int =
            (dpToPx(context, dp) / context.resources.displayMetrics.scaledDensity).toInt()


        /**
         * Unlike dpToSp, the result is not truncated: 27f px at scaledDensity 2.75 gives about
         * 9.82.
         */
        fun pxToSp(context: Context, px: Float): Float =
            px / context.resources.displayMetrics.scaledDensity

        /**
         * A null orientation does nothing. Otherwise the raw int goes straight to
         * requestedOrientation, so it must be an ActivityInfo.SCREEN_ORIENTATION_* value.
         */
        fun setUpOrientation(activity: Activity?, orientation: Int?) {
            orientation?.let {
                try {
                    activity?.requestedOrientation = it
                } catch (ex: Throwable) {
                    FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  setUpOrientation: %s", ex.localizedMessage)
                }
            }
        }

        /**
         * smallestScreenWidthDp does not change with rotation, so the answer is the same in
         * portrait and landscape; 600 counts as a tablet and 411 does not.
         */
        fun isTablet(context: Context): Boolean =
            context.resources.configuration.smallestScreenWidthDp >= KEY_TABLET_DP_SIZE_WIDTH

        /**
         * Returns (width, height) in pixels, or (0, 0) for a null activity.
         */
        fun getScreeSizes(activity: Activity?): Pair<Int, Int> {
            if (activity == null) {
                return Pair(0, 0)
            }
            val displayMetrics = DisplayMetrics()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = activity.windowManager.currentWindowMetrics
                val insets =
                    windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
                val insetsWidth = insets.right + insets.left
                val insetsHeight = insets.top + insets.bottom

                val screenBound = windowMetrics.bounds
                activity.display?.getRealMetrics(displayMetrics)
                return Pair(screenBound.width() - insetsWidth, screenBound.height() - insetsHeight)
            } else {
                // Below API 30, the size comes straight from defaultDisplay.getMetrics with no
                // inset subtraction.
                val display = activity.windowManager.defaultDisplay
                display.getMetrics(displayMetrics)
                return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
            }
        }

        /**
         * The lookup runs in a task passed to executeOnBackgroundThread. The callback gets the
         * field through executeOnMainThread once the task finishes, whether the lookup succeeded
         * or not.
         */
        fun createAdvertisingIdOnlyForTestMode(context: Activity, callback: (String) -> Unit) {
            try {
                ProxyTasksManager.getInstance(context).executeOnBackgroundThread {
                    try {
                    if (Build.MANUFACTURER == MANUFACTURER_AMAZON) {
                        val contentResolver = context.contentResolver
                        // getInt without a default throws SettingNotFoundException when the
                        // setting is absent. The catch below logs it and the field stays
                        // unchanged.
                        val isLimitTrackingEnabled = (Settings.Secure.getInt(
                            contentResolver,
                            "limit_ad_tracking"
                        ) == 1)
                        if (!isLimitTrackingEnabled) {
                            advertisingIdClient =
                                Settings.Secure.getString(contentResolver, "advertising_id")
                        }
                    } else {
                        // getAdvertisingIdInfo is a blocking Play services call, so it stays
                        // inside the background task.
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                        val isLimitTrackingEnabled = adInfo.isLimitAdTrackingEnabled
                        // A null id from Play services is stored as KEY_ADVERTISING_ID rather than
                        // null.
                        if (!isLimitTrackingEnabled) advertisingIdClient = adInfo.id ?: KEY_ADVERTISING_ID
                    }
                    } catch (e: Throwable) {
                        FadsProxyLogs.writeLogs("createAdvertisingIdOnlyForTestMode: %s", e.localizedMessage)
                    }
                    ProxyTasksManager.getInstance(context).executeOnMainThread { callback(advertisingIdClient) }
                }
            } catch (ex: java.lang.Exception) {
                callback.invoke(advertisingIdClient)
            } catch (ex: java.lang.NoClassDefFoundError) {
                callback.invoke(advertisingIdClient)
            }
        }

        /**
         * Uses the system configuration, not the app's, and takes only its first locale; an
         * English system yields "en". Any Throwable yields null.
         */
        fun getLanguageCodeISOFormat(): String? =
            try {
                val currentLocale: Locale =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Resources.getSystem().configuration.locales[0]
                    } else {
                        Resources.getSystem().configuration.locale
                    }
                currentLocale.language.lowercase()
            } catch (ex: Throwable) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  getLanguageCodeISOFormat: %s", ex.localizedMessage)
                null
            }
    }
}
