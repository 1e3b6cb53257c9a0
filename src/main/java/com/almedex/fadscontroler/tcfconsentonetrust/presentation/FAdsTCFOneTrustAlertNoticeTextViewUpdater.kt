/*
 * Applies a prepared SpannableString to the alert notice text view and makes its link spans
 * tappable.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

import android.graphics.Color
import android.text.SpannableString
import android.text.method.LinkMovementMethod

import androidx.appcompat.widget.AppCompatTextView

internal class FAdsTCFOneTrustAlertNoticeTextViewUpdater {

    fun updateTextView(
        alertNoticeText: AppCompatTextView,
        spannableText: SpannableString
    ) {
        alertNoticeText.apply {
            highlightColor = Color.TRANSPARENT
            isClickable = true
            text = spannableText
            // Without LinkMovementMethod, taps never reach the clickable spans inside the text.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
