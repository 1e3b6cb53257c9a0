/*
 * Gathers device facts for the ads layer: the advertising ID, the system language, screen size and
 * density, tablet detection and orientation control, plus dp, px and sp conversions. Everything
 * sits in the companion object of a class with a private constructor, so callers use static-style
 * calls. The only shared state is the cached advertising ID, which the lookup task writes and its
 * posted callback reads. The other helpers read the current Context or Activity on each call, and
 * several of them catch failures and log them through FadsProxyLogs instead of throwing.
 */
package com.lanbezo.fadscontroler

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Insets
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowInsets
import android.view.WindowMetrics

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.Locale

class FAdsDeviceManager private constructor() {
    companion object {
        /**
         * Cached advertising ID shared between calls, volatile because the lookup task writes it
         * and the callback posted through postToMainThread reads it. It starts as "unknown" and is
         * overwritten only when tracking is not limited, so otherwise a caller gets the last value
         * read.
         */
        @Volatile
        private var advertisingIdClient: String = "unknown"


        /**
         * Looks up the ID inside a ProxyTasksManager task, then hands the cached value to callback
         * through postToMainThread; the callback fires whether the lookup succeeds or fails.
         */
        fun createAdvertisingIdOnlyForTestMode(context: Activity, callback: (String?) -> Unit) {
            try {
                ProxyTasksManager.getInstance(context).execute {
                    try {
                    // On Amazon devices the ID and the limit flag are read from Settings.Secure;
                    // getInt without a default throws when the setting is absent, and the catch
                    // below logs that.
                    if ("Amazon" == Build.MANUFACTURER) {
                        val contentResolver: ContentResolver = context.contentResolver
                        if (1 != Settings.Secure.getInt(contentResolver, "limit_ad_tracking"))
                            advertisingIdClient = Settings.Secure.getString(contentResolver, "advertising_id") ?: "unknown"
                        advertisingIdClient
                    } else {
                        val adInfo: AdvertisingIdClient.Info =
                                AdvertisingIdClient.getAdvertisingIdInfo(context)
                        // When the user limits ad tracking the cached value is left as it was.
                        if (!adInfo.isLimitAdTrackingEnabled)
                            advertisingIdClient = adInfo.id ?: "unknown"
                    }
                    } catch (e: Throwable) {
                        FadsProxyLogs.writeLogs("createAdvertisingIdOnlyForTestMode: %s", e.localizedMessage)
                    }
                    // Runs after the try/catch, so the callback still receives the cached value
                    // when the lookup throws.
                    ProxyTasksManager.getInstance(context).postToMainThread {
                        callback.invoke(advertisingIdClient)
                    }
                }
            } catch (e: Exception) {
                // If scheduling the task throws, or a class is missing at runtime
                // (NoClassDefFoundError, which Exception does not cover), the callback runs at
                // once on the calling thread.
                callback.invoke(advertisingIdClient)
            } catch (e: NoClassDefFoundError) {
                callback.invoke(advertisingIdClient)
            }
        }

        /**
         * Returns the lowercase language of the system locale rather than the app's, for example
         * "en", or null if reading it throws. On API 24 and later the first entry of the locale
         * list is used, and Locale.ROOT keeps the lowercasing independent of the default locale's
         * casing rules.
         */
        fun getLanguageCodeISOFormat(): String? {
            var result: String? = null
            try {
                val systemLocale: Locale =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Resources.getSystem().configuration.locales.get(0)
                        else Resources.getSystem().configuration.locale
                result = systemLocale.language.lowercase(Locale.ROOT)
            } catch (e: Throwable) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  getLanguageCodeISOFormat: %s", e.localizedMessage)
            }
            return result
        }

        /**
         * This helper function locks device orientation to 'portrait'
         */
        fun lockPortraitOrientation(currentActivity: Activity?) {
            try {
                currentActivity?.let {
                    // Writes only on change, since setting requestedOrientation can make the
                    // activity rotate; a null activity is left alone.
                    if (currentActivity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        currentActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } catch (e: Throwable) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  lockPortraitOrientation: %s", e.localizedMessage)
            }
        }

        /**
         * Converts an integer value in dp to pixel.
         */
        fun dpToPx(context: Context, dp: Int): Int =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

        /**
         * Converts an integer value in dp to sp.
         */
        fun dpToSp(context: Context, dp: Int): Int = (dpToPx(context, dp) / context.resources.displayMetrics.scaledDensity).toInt()

        /**
         * Converts float value in px to sp.
         */
        fun pxToSp(context: Context, px: Float): Float = (px / context.resources.displayMetrics.scaledDensity)

        /**
         * orientation is applied as given, so it must be an ActivityInfo.SCREEN_ORIENTATION_*
         * value; a null orientation or activity changes nothing.
         */
        fun setUpOrientation(currentActivity: Activity?, orientation: Int?) {
            try {
                orientation?.let { controller ->
                    currentActivity?.requestedOrientation = controller.toInt()
                }
            } catch (e: Throwable) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  setUpOrientation: %s", e.localizedMessage)
            }
        }

        /**
         * Check if the device is a tablet or phone.
         */
        fun isTablet(context: Context): Boolean =
                context.resources.configuration.run { smallestScreenWidthDp >= 600 }


        /**
         * Returns densityDpi, the screen's dots per inch (160 is the baseline where 1dp equals
         * 1px), and logs it.
         */
        fun getDisplayDensityDp(context: Context): Int {
            val densityDpi = context.resources.displayMetrics.densityDpi
            FadsProxyLogs.writeLogs("getDisplayDensityDp: %s", densityDpi)
            return densityDpi
        }


        /**
         * Returns (width, height) in pixels of the area the app can use, or (0, 0) when there is
         * no activity.
         */
        @Suppress("DEPRECATION")
        fun getScreeSizes(currentActivity: Activity?): Pair<Int, Int> {
            return if (currentActivity != null) {
                val outMetrics = DisplayMetrics()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowMetrics: WindowMetrics = currentActivity.windowManager.currentWindowMetrics
                    // Insets are taken ignoring visibility, so navigation bars and cutouts are
                    // subtracted even while hidden. Example: bounds of 1080x2400 with a 126px
                    // bottom bar and a 90px top cutout give (1080, 2184).
                    val insets: Insets =
                            windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
                    val horizontalInsets: Int = insets.right + insets.left
                    val verticalInsets: Int = insets.top + insets.bottom

                    val currentMetrics: Rect = windowMetrics.bounds
                    currentActivity.display?.getRealMetrics(outMetrics)

                    val realWidth: Int = currentMetrics.width() - horizontalInsets
                    val realHeight: Int = currentMetrics.height() - verticalInsets

                    Pair(realWidth, realHeight)
                } else {
                    // Before API 30, getMetrics on the default display reports the size with
                    // system decorations already excluded.
                    val display = currentActivity.windowManager.defaultDisplay
                    display.getMetrics(outMetrics)

                    Pair(outMetrics.widthPixels, outMetrics.heightPixels)
                }
            } else {
                Pair(0, 0)
            }
        }
    }

}
