/*
 * Bundles one FAdsTCFOneTrustScreeSize value with a root View, three AppCompatImageView and three
 * AppCompatTextView references, so they travel as a single immutable argument.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.data

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.almedex.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustScreeSize

/**
 * Being a data class, equality and hashCode include the views, compared by reference unless a View
 * overrides equals.
 */
internal data class FAdsTCFOneTrustTextSizeSetupConfig(
    val screenSize : FAdsTCFOneTrustScreeSize,
    val rootView : View,
    val btnAcceptCookies : AppCompatImageView,
    val bottomImageBg : AppCompatImageView,
    val topImageBg : AppCompatImageView,
    val alertNoticeText : AppCompatTextView,
    val cookiesSettingButton : AppCompatTextView,
    val mainTitleText : AppCompatTextView
)
