/*
 * Adds top padding to an activity's decor view on Android 15 and later so its content sits below
 * the status bar and display cutout. setupEdgeToEdge passes a chain of gates (SDK level, a feature
 * flag, package identity, a name-list match and existing padding), then posts the work to the
 * view's queue. The posted block checks attachment, reads the root window insets and applies the
 * larger top inset. Exceptions in setupEdgeToEdge are logged through FAdsUtils, and the posted
 * block runs inside runSafelyWithLabel.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM
import android.view.View
import android.view.WindowInsets
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import java.util.Locale

object FAdsEdgeToEdgeController {
    fun setupEdgeToEdge(activity: Activity?, excludedActivities: List<String>?, featureFlagProvider: FeatureChecker) {
        if (!isEdgeToEdgeSdk) return
        // Work continues only when the checker reports ADS_EDGE_TO_EDGE_SUPPORT as blocked.
        if (!featureFlagProvider.isBlocked(AdsFeature.ADS_EDGE_TO_EDGE_SUPPORT)) return
        if (activity == null) return
        if (!isOwnPackage(activity)) return
        try {
            val window = activity.window ?: return
            val rootView = window.decorView
            val activityName = activity.javaClass.name
            val activityNameLowercase = activityName.lowercase()
            val isActivityExcluded = isActivityExcluded(activity, excludedActivities)
            // Padding is applied only to activities that match an entry in excludedActivities; a
            // null list matches nothing, so nothing is changed.
            if (!isActivityExcluded) return
            val hasEdgeToEdge = hasEdgeToEdgePadding(rootView)
            // Top or bottom padding already present while insets are available counts as handled,
            // which keeps padding from being added twice.
            if (hasEdgeToEdge) return
            postEdgeToEdge(activity, rootView, activityNameLowercase)
        } catch (e: Exception) {
            FAdsUtils.logIfDebug("FAdsEdgeToEdgeController: error: ${e.message}")
        }
    }

    private val isEdgeToEdgeSdk: Boolean
        get() = SDK_INT >= VANILLA_ICE_CREAM

    // True when the activity's package or class name contains one of the given entries.
    private fun isActivityExcluded(activity: Activity, excludedActivities: List<String>?): Boolean {
        // Entries are not lowercased, so only lowercase entries can match; for example
        // "com.app.ui" matches an activity in package com.app.ui.main.
        val packageName = activity.javaClass.getPackage()?.name?.lowercase() ?: return false
        val activityName = activity.javaClass.name.lowercase(Locale.ROOT)
        return excludedActivities?.any { packageName.contains(it) || activityName.contains(it) } ?: false
    }

    /**
     * Any exception while reading applicationInfo counts as a mismatch, which stops setup.
     */
    private fun isOwnPackage(activity: Activity): Boolean {
        return try {
            activity.packageName == activity.applicationInfo?.packageName
        } catch (e: Exception) {
            false
        }
    }

    private fun hasEdgeToEdgePadding(view: View): Boolean {
        return view.rootWindowInsets != null && (view.paddingTop != 0 || view.paddingBottom != 0)
    }

    private fun postEdgeToEdge(context: Activity, screenView: View, screenName: String) {
        // Posting defers the padding until the view's message queue runs, when the view may be
        // attached and have root insets.
        screenView.post {
            runSafelyWithLabel("FAdsEdgeToEdgeController:  setEdgeToEdge error in post block.") {
                applyEdgeToEdgePadding(screenView, context, screenName)
            }
        }
    }

    private fun applyEdgeToEdgePadding(view: View, context: Activity, screenName: String) {
        if (!view.isAttachedToWindow) {
            FAdsUtils.logIfDebug("FAdsEdgeToEdgeController: setEdgeToEdge error, isAttachedToWindow false.")
            return
        }
        val topInset = getTopInset(context)
        // A null or zero inset leaves the padding unchanged; otherwise only the top side is
        // replaced, and left, right and bottom keep their values.
        if (topInset != null && topInset > 0) {
            view.setPadding(view.paddingLeft, topInset, view.paddingRight, view.paddingBottom)
            FAdsUtils.logIfDebug("FAdsEdgeToEdgeController: setEdgeToEdge:, topInset: $screenName|$topInset")
        } else FAdsUtils.logIfDebug("FAdsEdgeToEdgeController: setEdgeToEdge: Could not get insets.$screenName")
    }

    private fun getTopInset(context: Activity): Int? {
        return if (SDK_INT >= VANILLA_ICE_CREAM) {
            val window = context.window
            val decorView = window.decorView
            val rootInsets = decorView.rootWindowInsets
            if (rootInsets == null) {
                null
            } else {
                val windowBar = rootInsets.getInsets(WindowInsets.Type.systemBars())
                val windowCutout = rootInsets.getInsets(WindowInsets.Type.displayCutout())
                // The larger top value wins; for example, a 63 px status bar with an 80 px cutout
                // gives 80.
                maxOf(windowBar.top, windowCutout.top)
            }
        } else null
    }
}
