/*
 * Attaches the banner container held by the pre-cache manager to an activity's content area and
 * detaches it again. The attach path only acts when that container has no parent, so a view is
 * never added to two activities at once. To move the banner to another activity, call
 * removeContentViewFromActivity first. The layout is pinned to the bottom and takes its width from
 * the banner size when one is given.
 */
package com.almedex.fadskit.sdk.common

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.almedex.fadskit.sdk.banner.BannerPreCacheManager
import com.almedex.fadskit.sdk.banner.FadsBannerSize
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages

class FadsUIManager(private val bannerPreCacheManager: BannerPreCacheManager) {

    /**
     * Set only when the banner is attached; it is marked volatile so other threads read the latest
     * value. Removal leaves it unchanged.
     */
    @Volatile
    var bannerRootActivityName: String = ""

    fun addContentViewInActivity(activity: Activity, bannerSize: FadsBannerSize?) {
        try {
            bannerPreCacheManager.parentView?.let {
                if (it.parent == null) {
                    // canonicalName is null for anonymous and local classes, which then gives an
                    // empty name.
                    bannerRootActivityName = activity.javaClass.canonicalName ?: ""
                    activity.addContentView(it, createViewParams(bannerSize))
                }
            }
        } catch (exception: Exception) {
            LogManager.log(LogMessages.CANNOT_ADD_VIEW_TO_ACTIVITY.text, exception.localizedMessage ?: "")
        } catch (throwable: Throwable) {
            // Reached only for non-Exception throwables, such as Errors raised while adding the
            // view, which are logged instead of propagating.
            LogManager.log(LogMessages.CANNOT_ADD_VIEW_TO_ACTIVITY.text, throwable)
        }
    }

    fun removeContentViewFromActivity() {
        try {
            bannerPreCacheManager.parentView?.let {
                // The parent is cast to ViewGroup; a parent of any other type throws
                // ClassCastException, which the catch below logs.
                if (it.parent != null) {
                    (it.parent as ViewGroup).removeView(it)
                }
            }
        } catch (exception: Exception) {
            LogManager.log(LogMessages.CANNOT_REMOVE_VIEW_FROM_ACTIVITY.text, exception.localizedMessage ?: "")
        }
    }

    /**
     * Both branches use WRAP_CONTENT height and bottom gravity; only the width differs, with the
     * banner's own width or MATCH_PARENT when no size is known.
     */
    private fun createViewParams(bannerSize: FadsBannerSize?): ViewGroup.LayoutParams =
        if (bannerSize != null) {
            FrameLayout.LayoutParams(
                bannerSize.bannerWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER
            }
        } else {
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER
            }
        }
}
