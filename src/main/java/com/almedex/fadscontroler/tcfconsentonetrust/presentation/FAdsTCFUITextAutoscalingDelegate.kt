/*
 * Fits consent banner text to the space left on screen. For the notice text it sums the pixel
 * heights, vertical margins and padding of the other banner views, subtracts them and the root's
 * own spacing from the root's measured height, fixes the text view to that height and turns on
 * uniform auto-sizing. For the logo title it steps the text size down one dp at a time,
 * remeasuring after each step, until the text fits the width left after horizontal margins and
 * padding. Both rely on views already measured or laid out, since they read height and
 * measuredHeight.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.widget.TextViewCompat
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustTextSizeSetupConfig

internal class FAdsTCFUITextAutoscalingDelegate {

    /**
     * Fixes the height first so the uniform auto-size, from 2 to 40 dp in 2 dp steps, has a
     * bounded box to shrink the text into.
     */
    fun setUpAutoSizeTextTypeForIABAlertNoticeText(
        rootView: View, alertNoticeText: AppCompatTextView, config: FAdsTCFOneTrustTextSizeSetupConfig
    ) {
        val maxHeight = calculateMaxHeightForIABAlertNoticeText(rootView, config)
        val lp = alertNoticeText.layoutParams
        lp.height = maxHeight
        TextViewCompat.setAutoSizeTextTypeWithDefaults(alertNoticeText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(alertNoticeText, KEY_TEXT_SIZE_2, KEY_TEXT_SIZE_40, 2, TypedValue.COMPLEX_UNIT_DIP)
    }

    /**
     * Sizes are in dp, while widths are compared in pixels, because measuredWidth is in pixels
     * whatever unit the text size uses.
     */
    fun setUpAutoSizeTextTypeForLogoTitle(
        bannerLogoTitleText: AppCompatTextView,
        screenWidth: Int,
        rootView: View,
        isTablet: Boolean
    ) {
        val allPaddings = bannerLogoTitleText.paddingLeft + bannerLogoTitleText.paddingRight
        val allMargins = ((bannerLogoTitleText.layoutParams as? ViewGroup.MarginLayoutParams)?.let { MarginLayoutParamsCompat.getMarginStart(it) } ?: 0) +
                ((bannerLogoTitleText.layoutParams as? ViewGroup.MarginLayoutParams)?.let { MarginLayoutParamsCompat.getMarginEnd(it) } ?: 0)
        val allPaddingAndMargin = allPaddings + allMargins
        // Example: a 1080 px screen, 64 px of root margins and padding, and 40 px on the title
        // leaves 976 px for the text.
        val setMaxWidth = screenWidth - calculateAllSideOnesMarginsForRootView(rootView) - allPaddingAndMargin

        var textSize = if (isTablet) KEY_TEXT_SIZE_50 else KEY_TEXT_SIZE_40
        val minTextSize = if (isTablet) KEY_TEXT_SIZE_25 else KEY_TEXT_SIZE_16
        var calculate = measureTextViewWidth(bannerLogoTitleText, textSize, setMaxWidth)
        // With an AT_MOST spec the measured width never exceeds setMaxWidth, so reaching it means
        // the text fills or wraps the line. The check runs before the decrement, so the size
        // stops at the minimum, e.g. 16 dp on phones.
        while (calculate >= setMaxWidth && textSize > minTextSize) {
            textSize--
            calculate = measureTextViewWidth(bannerLogoTitleText, textSize, setMaxWidth)
        }
        // Sets the final size again; measureTextViewWidth already left the last tried size on the
        // view as a side effect.
        bannerLogoTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
    }

    /**
     * Example: the five views add up to 900 px, the root has 60 px of vertical margins and
     * padding, and the reserve is 100, so a root measured at 1800 px leaves 740 px.
     */
    fun calculateMaxHeightForIABAlertNoticeText(rootView: View, config: FAdsTCFOneTrustTextSizeSetupConfig): Int {
        val allHeight = calculateAllHeightOfViewsInPx(
            config.topImageBg,
            config.mainTitleText,
            config.bottomImageBg,
            config.cookiesSettingButton,
            config.btnAcceptCookies
        )
        val allAreas = allHeight + calculateAllTopBottomMarginsForRootView(rootView) + KEY_SAFE_ARE
        return (rootView.measuredHeight - allAreas)
    }

    fun calculateAllHeightOfViewsInPx(
        topImageBg: AppCompatImageView,
        mainTitleText: AppCompatTextView,
        bottomImageBg: AppCompatImageView,
        cookiesSettingButton: AppCompatTextView,
        btnAcceptCookies: AppCompatImageView
    ): Int {
        // Each term is the view's laid-out height plus its vertical margins and padding; margins
        // count as 0 when the layout params aren't MarginLayoutParams, and height is 0 before
        // layout.
        val topImageHeight = topImageBg.height +
                ((topImageBg.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                ((topImageBg.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) +
                topImageBg.paddingTop + topImageBg.paddingBottom

        val mainTitleTextHeight = mainTitleText.height +
                ((mainTitleText.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                ((mainTitleText.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) +
                mainTitleText.paddingTop + mainTitleText.paddingBottom

        val bottomImageHeight = bottomImageBg.height +
                ((bottomImageBg.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                ((bottomImageBg.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) +
                bottomImageBg.paddingTop + bottomImageBg.paddingBottom

        val cookiesSettingButtonHeight = cookiesSettingButton.height +
                ((cookiesSettingButton.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                ((cookiesSettingButton.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) +
                cookiesSettingButton.paddingTop + cookiesSettingButton.paddingBottom

        val acceptCookiesButtonHeight = btnAcceptCookies.height +
                ((btnAcceptCookies.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                ((btnAcceptCookies.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) +
                btnAcceptCookies.paddingTop + btnAcceptCookies.paddingBottom
        return topImageHeight + mainTitleTextHeight + bottomImageHeight + cookiesSettingButtonHeight + acceptCookiesButtonHeight
    }

    /**
     * Changes the view's text size as a side effect. The AT_MOST width lets the text wrap instead
     * of growing past maxWidth, and the UNSPECIFIED height never limits it.
     */
    fun measureTextViewWidth(textView: AppCompatTextView, textSize: Int, maxWidth: Int): Int {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        textView.measure(widthMeasureSpec, heightMeasureSpec)
        return textView.measuredWidth
    }

    /**
     * Uses start and end margins so right-to-left layouts are counted the same way, and adds the
     * root's horizontal padding.
     */
    fun calculateAllSideOnesMarginsForRootView(rootView: View): Int {
        return ((rootView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { MarginLayoutParamsCompat.getMarginStart(it) } ?: 0) +
                ((rootView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { MarginLayoutParamsCompat.getMarginEnd(it) } ?: 0) +
                rootView.paddingStart + rootView.paddingEnd
    }

    /**
     * Vertical counterpart of the method above, using top and bottom margins and padding of the
     * root.
     */
    fun calculateAllTopBottomMarginsForRootView(rootView: View): Int {
        return ((rootView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) +
                ((rootView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                rootView.paddingTop + rootView.paddingBottom
    }
}
