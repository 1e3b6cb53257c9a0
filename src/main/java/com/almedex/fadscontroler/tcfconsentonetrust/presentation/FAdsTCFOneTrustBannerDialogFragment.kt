/*
 * Shows the consent banner as a full-screen dialog that the back key and outside touches cannot
 * dismiss, and locks the activity to portrait while its view exists. onCreateView inflates the
 * layout, fills the button and title texts from the view model and autosizes the title. It then
 * posts a block that builds the clickable alert notice and autosizes it once the views are laid
 * out. Button clicks go to the view model as clicked states, and the notice link opens a partner
 * list page in a browser.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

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
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.almedex.fadscontroler.FAdsDeviceManager
import com.almedex.fadscontroler.FadsProxyLogs
import com.lanbezo.fadscontroler.R
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustClickedStates
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustTextSizeSetupConfig
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFTextDataWithIndices
import com.almedex.fadscontroler.tcfconsentonetrust.domain.FAdsTCFOneTrustUseCase

class FAdsTCFOneTrustBannerDialogFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = FAdsTCFOneTrustBannerDialogFragment()
    }

    /**
     * Fallback orientation value: -1 is kept when no activity is attached, and onCreateView
     * overwrites it with the activity's requested orientation before locking portrait.
     */
    private var previousOrientation = activity?.requestedOrientation ?: -1

    private val fAdsTCFOneTrustViewModel: FAdsTCFOneTrustViewModel by lazy {
        FAdsTCFOneTrustViewModel(
            FAdsTCFOneTrustUseCase()
        )
    }

    private val fAdsTCFUITextAutoscalingDelegate: FAdsTCFUITextAutoscalingDelegate by lazy {
        FAdsTCFUITextAutoscalingDelegate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to be called before onCreateDialog builds the dialog, which is why it sits
        // in onCreate.
        setStyle(
            STYLE_NORMAL,
            R.style.FAdsTCFTBottomSheetDialog
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val myDialog = super.onCreateDialog(savedInstanceState)
        // Touches outside the dialog do not close it.
        myDialog.setCanceledOnTouchOutside(false)
        // Returning true consumes the event, so KEYCODE_BACK never reaches the dialog's default
        // cancel handling; other keys return false and pass through, though every key event is
        // logged.
        myDialog.setOnKeyListener { _, keyCode, _ ->
            FadsProxyLogs.writeLogs("$FADS_TCF_ONE_TRUST_TAG + there's no way to go back")
            keyCode == KeyEvent.KEYCODE_BACK
        }
        return myDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Configures the window first, because Window.requestFeature only takes effect before the
        // dialog's content is set, and DialogFragment sets it after onCreateView returns.
        setUpWidthAndHeightForDialog()
        // remember the activity orientation before locking it, to restore it in onDestroyView
        previousOrientation = activity?.requestedOrientation ?: previousOrientation
        FAdsDeviceManager.lockPortraitOrientation(activity)
        val view = inflater.inflate(R.layout.fads_onetrust_tcf_banner_fragment, container, false)
        val topImageView = view.requireViewById<AppCompatImageView>(R.id.fads_tcf_onetrust_top_image_background)
        val bottomImageView = view.requireViewById<AppCompatImageView>(R.id.fads_tcf_onetrust_bottom_image_background_bottom)
        val titleView = view.requireViewById<AppCompatTextView>(R.id.fads_tcf_onetrust_banner_main_title)
        val alertNoticeText = view.requireViewById<AppCompatTextView>(R.id.fads_tcf_onetrust_alert_notice_text)
        val acceptImageView = view.requireViewById<AppCompatImageView>(R.id.fads_tcf_onetrust_image_accept_cookies)
        val tvAcceptCookies = view.requireViewById<AppCompatTextView>(R.id.fads_tcf_onetrust_tv_accept_cookies)
        val settingsButton = view.requireViewById<AppCompatTextView>(R.id.fads_tcf_onetrust_cookies_setting_button)
        tvAcceptCookies.text = fAdsTCFOneTrustViewModel.getOneTrustBannerAcceptTextBtn()
        settingsButton.text = fAdsTCFOneTrustViewModel.getOneTrustBannerLearMoreTextBtn()

        // The device helper returns a pair whose first value is read as the width and whose second
        // is read as the height, both in pixels.
        val screenSize = FAdsDeviceManager.getScreeSizes(activity).run {
            FAdsTCFOneTrustScreeSize(
                widthPx = first,
                heightPx = second
            )
        }
        FAdsDeviceManager.getDisplayDensityDp(view.context)

        // runs once the view has been laid out
        view.post {
            // The title text and its autosize setup below run synchronously, so they are already
            // in place when this posted block sets the alert notice and sizes it against the
            // measured views.
            waitUntilTitleIsReady(
                titleView,
                alertNoticeText,
                screenSize,
                view,
                acceptImageView,
                bottomImageView,
                topImageView,
                settingsButton
            )
        }

        titleView.text = fAdsTCFOneTrustViewModel.getOneTrustBannerLogoTitle()
        view.context.run {
            // The title's autosize bounds depend on the screen width and on whether the device
            // counts as a tablet.
            fAdsTCFUITextAutoscalingDelegate.setUpAutoSizeTextTypeForLogoTitle(
                titleView,
                screenSize.widthPx,
                view,
                FAdsDeviceManager.isTablet(this)
            )
        }

        settingsButton.setOnClickListener {
            fAdsTCFOneTrustViewModel.invokeState(FAdsTCFOneTrustClickedStates.MANAGE_SETTINGS)
        }

        acceptImageView.setOnClickListener {
            fAdsTCFOneTrustViewModel.invokeState(FAdsTCFOneTrustClickedStates.ACCEPT_ALL)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the orientation saved in onCreateView, or -1 if none was saved, undoing the
        // portrait lock.
        FAdsDeviceManager.setUpOrientation(activity, previousOrientation)
    }

    private fun waitUntilTitleIsReady(
        titleView: AppCompatTextView,
        alertNoticeText: AppCompatTextView,
        screenSize: FAdsTCFOneTrustScreeSize,
        rootView: View,
        acceptImageView: AppCompatImageView,
        bottomImageView: AppCompatImageView,
        topImageView: AppCompatImageView,
        settingsButton: AppCompatTextView
    ) {
        // The spannable text is set before autosizing, so the size calculation measures the final
        // notice text; the config bundles every banner view so the notice can be fitted to the
        // space the others leave.
        setUpOneTrustBannerSpannableAlertNoticeText(
            alertNoticeText,
            fAdsTCFOneTrustViewModel.getOneTrustBannerData(),
            fAdsTCFOneTrustViewModel.getOneTrustBannerIABTitle()
        )
        fAdsTCFUITextAutoscalingDelegate.setUpAutoSizeTextTypeForIABAlertNoticeText(
            rootView,
            alertNoticeText,
            FAdsTCFOneTrustTextSizeSetupConfig(
                screenSize,
                rootView,
                acceptImageView,
                bottomImageView,
                topImageView,
                alertNoticeText,
                settingsButton,
                titleView
            )
        )
    }

    // Alert Notice View Text Setup
    private fun setUpOneTrustBannerSpannableAlertNoticeText(
        alertNoticeText: AppCompatTextView,
        oneTrustBannerDataText: FAdsTCFTextDataWithIndices?,
        oneTrustIABTitle: String
    ) {
        // Without banner data, the notice view keeps whatever text the layout gave it.
        if (oneTrustBannerDataText == null) return
        // Any failure while building or applying the spans is only logged, so the banner still
        // shows without the clickable notice.
        try {
            val spannableText = FAdsTCFOneTrustSpannableTextCreator().createSpannableText(
                oneTrustBannerDataText = oneTrustBannerDataText,
                bannerDataTitle = oneTrustIABTitle,
                callbackToClick = {
                    showVendorListScreen()
                }
            )
            FAdsTCFOneTrustAlertNoticeTextViewUpdater().updateTextView(
                alertNoticeText,
                spannableText
            )
        } catch (t: Throwable) {
            FadsProxyLogs.writeLogs("$FADS_TCF_ONE_TRUST_TAG + error in setUpOneTrustBannerAlertNoticeText %s: ", t.message)
        }
    }

    /**
     * Opens the partner list in whichever app handles ACTION_VIEW for that URL; if none can,
     * startActivity throws and the error is logged instead of crashing the banner.
     */
    private fun showVendorListScreen() = try {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://vendor.example/list-of-partners.html")
            )
        )
    } catch (t: Throwable) {
        FadsProxyLogs.writeLogs(
            "$FADS_TCF_ONE_TRUST_TAG + error in SpannableString, oneTrustBannerDataText %s: ",
            t.localizedMessage
        )
    }

    private fun setUpWidthAndHeightForDialog() {
        // Removes the title bar, paints the window white and asks for it to fill the screen; if
        // the dialog or its window is null, nothing changes.
        dialog?.window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.WHITE))

            attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
        }
    }
}
