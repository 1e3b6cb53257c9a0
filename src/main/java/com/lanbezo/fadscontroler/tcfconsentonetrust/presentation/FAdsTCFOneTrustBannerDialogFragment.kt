/*
 * Shows the consent banner as a full-screen dialog that the back key and outside touches cannot
 * dismiss. While its view exists the host activity is locked to portrait, and onDestroyView
 * restores the orientation saved in onCreateView. onCreateView fills button and title texts from
 * FAdsTCFOneTrustViewModel. It then posts the spannable notice and autosizing work to run after
 * layout. The buttons report MANAGE_SETTINGS or ACCEPT_ALL to the view model, and the clickable
 * word in the notice opens the partner list in a browser.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.presentation

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.lanbezo.fadscontroler.FAdsDeviceManager
import com.lanbezo.fadscontroler.FadsProxyLogs
import com.lanbezo.fadscontroler.R
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustClickedStates
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustTextSizeSetupConfig
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFTextDataWithIndices
import com.almedex.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustAlertNoticeTextViewUpdater
import com.almedex.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustScreeSize
import com.almedex.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustSpannableTextCreator
import com.almedex.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFUITextAutoscalingDelegate
import com.lanbezo.fadscontroler.tcfconsentonetrust.domain.FAdsTCFOneTrustUseCase

class FAdsTCFOneTrustBannerDialogFragment : DialogFragment() {

    /**
     * Created lazily on first access, with a new FAdsTCFOneTrustUseCase for this fragment
     * instance.
     */
    private val fAdsTCFOneTrustViewModel: FAdsTCFOneTrustViewModel by lazy {
        FAdsTCFOneTrustViewModel(
            FAdsTCFOneTrustUseCase()
        )
    }

    private val fAdsTCFUITextAutoscalingDelegate: FAdsTCFUITextAutoscalingDelegate by lazy { FAdsTCFUITextAutoscalingDelegate() }

    /**
     * At construction the fragment has no activity yet, so this starts as -1; onCreateView
     * overwrites it before locking portrait.
     */
    private var previousOrientation: Int = activity?.requestedOrientation ?: -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FAdsTCFTBottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)
        // Runs and logs for every key event; returning true consumes only the back key, and other
        // keys are handled normally.
        dialog.setOnKeyListener { _, keyCode, _ ->
            FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  " + "+ there's no way to go back")
            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Called before the layout is inflated and attached, since requestFeature must precede
        // setting the window content.
        setUpWidthAndHeightForDialog()
        // Saved before the lock so onDestroyView can restore it.
        previousOrientation = activity?.requestedOrientation ?: -1
        FAdsDeviceManager.lockPortraitOrientation(activity)
        val rootView = inflater.inflate(R.layout.fads_onetrust_tcf_banner_fragment, container, false)
        val topImageBackground = rootView.requireViewById<AppCompatImageView>(R.id.fads_tcf_onetrust_top_image_background)
        val bottomImageBackground =
            rootView.requireViewById<AppCompatImageView>(R.id.fads_tcf_onetrust_bottom_image_background_bottom)

        val bannerMainTitle = rootView.requireViewById<AppCompatTextView>(R.id.fads_tcf_onetrust_banner_main_title)
        val oneTrustBannerAlertNotice =
            rootView.requireViewById<AppCompatTextView>(R.id.fads_tcf_onetrust_alert_notice_text)

        val acceptCookiesImage =
            rootView.requireViewById<AppCompatImageView>(R.id.fads_tcf_onetrust_image_accept_cookies)
        val tvAcceptCookies = rootView.requireViewById<AppCompatTextView>(R.id.fads_tcf_onetrust_tv_accept_cookies)
        val cookiesSettingButton =
            rootView.requireViewById<AppCompatTextView>(R.id.fads_tcf_onetrust_cookies_setting_button)

        tvAcceptCookies.setText(fAdsTCFOneTrustViewModel.getOneTrustBannerAcceptTextBtn())
        cookiesSettingButton.setText(fAdsTCFOneTrustViewModel.getOneTrustBannerLearMoreTextBtn())

        val screeSizesPair = FAdsDeviceManager.getScreeSizes(activity)

        val screenSize = FAdsTCFOneTrustScreeSize(
            screeSizesPair.first,
            screeSizesPair.second
        )
        FAdsDeviceManager.getDisplayDensityDp(rootView.context)

        // Posted so it runs after this method returns and the view is attached and measured. By
        // then the title text and its autosizing below have been applied.
        rootView.post {
            waitUntilTitleIsReady(
                bannerMainTitle,
                oneTrustBannerAlertNotice,
                screenSize,
                rootView,
                acceptCookiesImage,
                bottomImageBackground,
                topImageBackground,
                cookiesSettingButton
            )
        }
        bannerMainTitle.setText(fAdsTCFOneTrustViewModel.getOneTrustBannerLogoTitle())
        fAdsTCFUITextAutoscalingDelegate.setUpAutoSizeTextTypeForLogoTitle(
            bannerMainTitle,
            screenSize.widthPx,
            rootView,
            FAdsDeviceManager.isTablet(rootView.context)
        )

        // Both buttons only report a state to the view model.
        cookiesSettingButton.setOnClickListener {
            fAdsTCFOneTrustViewModel.invokeState(FAdsTCFOneTrustClickedStates.MANAGE_SETTINGS)
        }
        acceptCookiesImage.setOnClickListener {
            fAdsTCFOneTrustViewModel.invokeState(FAdsTCFOneTrustClickedStates.ACCEPT_ALL)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the saved orientation, or -1 if there was no activity in onCreateView.
        FAdsDeviceManager.setUpOrientation(activity, previousOrientation)
    }

    private fun waitUntilTitleIsReady(
        bannerMainTitle: AppCompatTextView,
        oneTrustBannerAlertNotice: AppCompatTextView,
        screenSize: FAdsTCFOneTrustScreeSize,
        rootView: View,
        acceptCookiesImage: AppCompatImageView,
        bottomImageBackground: AppCompatImageView,
        topImageBackground: AppCompatImageView,
        cookiesSettingButton: AppCompatTextView
    ) {
        // The notice text is set first because the autosizing step that follows works on the same
        // TextView.
        setUpOneTrustBannerSpannableAlertNoticeText(
            oneTrustBannerAlertNotice,
            fAdsTCFOneTrustViewModel.getOneTrustBannerData(),
            fAdsTCFOneTrustViewModel.getOneTrustBannerIABTitle()
        )

        val textSizeSetupConfig = FAdsTCFOneTrustTextSizeSetupConfig(
            screenSize,
            rootView,
            acceptCookiesImage,
            bottomImageBackground,
            topImageBackground,
            oneTrustBannerAlertNotice,
            cookiesSettingButton,
            bannerMainTitle
        )
        fAdsTCFUITextAutoscalingDelegate.setUpAutoSizeTextTypeForIABAlertNoticeText(
            rootView,
            oneTrustBannerAlertNotice,
            textSizeSetupConfig
        )
    }

    private fun setUpOneTrustBannerSpannableAlertNoticeText(
        view: AppCompatTextView,
        fAdsTCFOneTrustBannerDataTextIndices: FAdsTCFTextDataWithIndices?,
        title: String?
    ) {
        try {
            // When no keyword was found the data is null and the notice keeps its layout text.
            fAdsTCFOneTrustBannerDataTextIndices?.let {
                val spannableString = FAdsTCFOneTrustSpannableTextCreator().createSpannableText(
                    fAdsTCFOneTrustBannerDataTextIndices,
                    title.orEmpty()
                ) {
                    // Tapping the keyword span opens the partner list.
                    showVendorListScreen()
                }
                FAdsTCFOneTrustAlertNoticeTextViewUpdater().updateTextView(view, spannableString)
            }
        } catch (e: Throwable) {
            FadsProxyLogs.writeLogs(
                "FAdsTCFCmpOneTrustSDK:  " + "+ error in setUpOneTrustBannerAlertNoticeText %s: ", e.message
            )
        }
    }

    private fun showVendorListScreen() {
        try {
            // If there is no browser or startActivity fails for any other reason, the error is
            // caught and logged.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://publisher.example/list-of-partners.html"))
            startActivity(browserIntent)
        } catch (e: Throwable) {
            FadsProxyLogs.writeLogs(
                "FAdsTCFCmpOneTrustSDK:  " + "+ error in SpannableString, oneTrustBannerDataText %s: ", e.localizedMessage
            )
        }
    }

    private fun setUpWidthAndHeightForDialog() {
        val d = dialog
        // Makes the window title-less, white, and full width and height; nothing happens if the
        // dialog or its window is null.
        d?.window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            attributes?.run {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; everything shown comes from the view model.
         */
        fun newInstance() = FAdsTCFOneTrustBannerDialogFragment()
    }
}
