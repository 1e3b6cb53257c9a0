package com.lanbezo.applovinmax

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import features.Feature
import features.FeatureChecker
import logging.Logger
import java.util.Locale

/**
 * Helper class to work with new Android API related edge-to-edge functionality.
 */
object FAdsEdgeToEdgeController {
    /**
     * Toggle edge-to-edge on Android 15 and higher (API 35+), if the package name or activity class matches the provided keywords.
     */
    fun setEdgeToEdge(
        activity: Activity?,
        listOfFullBleedViewOrActivityNames: List<String>?,
        featureFlagProvider: FeatureChecker
    ) {
        // Cheap checks run first, so the window and class lookups only happen when the feature can
        // apply.
        if (!isSupportedSdk()) return
        if (!featureFlagProvider.isEnabled(Feature.ADS_EDGE_TO_EDGE_SUPPORT)) return
        if (activity == null) return
        // Skips activities whose package name differs from the application's, or where reading it
        // throws.
        if (!isPackageNameValid(activity)) return
        try {
            val rootView = activity.window?.decorView ?: return
            val className = activity.javaClass.name.lowercase(Locale.ROOT)
            // With a null or empty list nothing matches, so edge-to-edge is never applied.
            if (!matchesPackageList(activity, listOfFullBleedViewOrActivityNames)) return
            // Padding already present means insets were handled, so applying the top inset again
            // would add to it.
            if (hasInsetPadding(rootView)) return
            applyEdgeToEdge(activity, rootView, className)
        } catch (error: Exception) {
            // Only covers the synchronous part. Errors inside the posted block are caught in
            // applyEdgeToEdgeSafely.
            Logger.printLog("FAdsEdgeToEdgeController: error: %s", error.message)
        }
    }

    /**
     * Check supported sdk
     */
    private fun isSupportedSdk(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

    /**
     * Check if activity class package matches provided keywords
     */
    private fun matchesPackageList(
        activity: Activity,
        listOfFullBleedViewOrActivityNames: List<String>?,
    ): Boolean {
        val activityPackageName = activity
            .javaClass
            .`package`
            ?.name
            ?.lowercase(Locale.ROOT) ?: return false
        // Names are lowercased before matching, so only keywords written in lowercase can match.
        val activityClassName = activity.javaClass.name.lowercase(Locale.ROOT)
        if (listOfFullBleedViewOrActivityNames.isNullOrEmpty()) return false
        // Substring match: a keyword such as "game" matches any package or class name containing
        // it.
        return listOfFullBleedViewOrActivityNames.any { keyword ->
            activityPackageName.contains(keyword) || activityClassName.contains(keyword)
        }
    }

    /**
     * Checks if padding has been applied on decor root view
     */
    private fun hasInsetPadding(rootView: View): Boolean {
        // Returns true only when insets are available and the top or bottom padding is non-zero.
        return !(rootView.rootWindowInsets == null || rootView.paddingTop == 0 && rootView.paddingBottom == 0)
    }

    /**
     * Apply edge to edge support by setting padding on decor root view
     */
    private fun applyEdgeToEdge(
        activity: Activity,
        rootView: View,
        className: String?,
    ) {
        // Posted to the view's queue so insets are read later, after the view is attached and laid
        // out.
        rootView.post {
            applyEdgeToEdgeSafely(rootView, activity, className)
        }
    }

    /**
     * Check if this activity's package name matches the package name of the application info.
     */
    private fun isPackageNameValid(activity: Activity): Boolean {
        return try {
            val packageName = activity.packageName
            val appInfoPackageName = activity.applicationInfo?.packageName
            packageName == appInfoPackageName
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Apply edge to edge support by setting padding on decor root view safely.
     * Errors thrown in the post block are caught and logged.
     */
    private fun applyEdgeToEdgeSafely(
        rootView: View,
        activity: Activity,
        className: String?,
    ) {
        trySafetyWithMessage({
            applyInsets(rootView, activity, className)
        }, "FAdsEdgeToEdgeController:  setEdgeToEdge error in post block.")
    }

    /**
     * Apply edge to edge support by setting padding on decor root view.
     *
     * Only the top inset is applied.
     */
    private fun applyInsets(
        rootView: View,
        activity: Activity,
        className: String?,
    ) {
        // Insets are unavailable on a detached view, so nothing is changed.
        if(!rootView.isAttachedToWindow) {
            Logger.printLog("FAdsEdgeToEdgeController: setEdgeToEdge error, isAttachedToWindow false.")
            return
        }
        val topInset = getTopInset(activity)
        if (topInset != null && topInset > 0) {
            // Apply the top inset so content is not drawn under the system bars or display cutout
            rootView.setPadding(
                rootView.paddingLeft,
                topInset,
                rootView.paddingRight,
                rootView.paddingBottom
            )
            Logger.printLog(
                "FAdsEdgeToEdgeController: setEdgeToEdge: %s, topInset: %s",
                className,
                topInset
            )
        } else {
            Logger.printLog(
                "FAdsEdgeToEdgeController: setEdgeToEdge: Could not get insets.",
                className
            )
        }
    }

    /**
     *  Get the top inset to adjust the padding of the root view.
     */
    private fun getTopInset(activity: Activity): Int? {
        // Only the top edge is used. With a status bar of 63 px and a cutout of 80 px, the padding
        // becomes 80.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val rootView = activity.window.decorView
            rootView.rootWindowInsets?.let { windowInsets ->
                val systemBarInsets = windowInsets.getInsets(WindowInsets.Type.systemBars())
                val displayCutoutInsets = windowInsets.getInsets(WindowInsets.Type.displayCutout())
                return maxOf(systemBarInsets.top, displayCutoutInsets.top)
            }
        }
        // Null makes applyInsets log and leave the padding unchanged.
        return null
    }
}
