/*
 * Builds the styled banner text shown in the consent dialog. createSpannableText wraps the full
 * text, makes the word between the given indices call back when tapped, bolds the first occurrence
 * of the title, then calls setMarginByKey twice to shrink runs of blank lines. setMarginByKey
 * finds each regex match and puts a fixed pixel size on every character of the match except the
 * first.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFTextDataWithIndices
import java.util.regex.Pattern

internal class FAdsTCFOneTrustSpannableTextCreator {
    fun createSpannableText(
        oneTrustBannerDataText: FAdsTCFTextDataWithIndices,
        bannerDataTitle: String,
        callbackToClick: () -> Unit
    ): SpannableString {
        val spannableString = SpannableString(oneTrustBannerDataText.fullText)

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                callbackToClick()
            }
        }, oneTrustBannerDataText.startIndexOfWord, oneTrustBannerDataText.endIndexOfWord, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val boldStart = spannableString.indexOf(bannerDataTitle)
        val boldEnd = boldStart + bannerDataTitle.length
        spannableString.setSpan(StyleSpan(Typeface.BOLD), boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Resize the empty lines between paragraphs of the banner text
        setMarginByKey(spannableString, "\n\n", KEY_MARGIN_TOP)
        setMarginByKey(spannableString, "\n\n\n", KEY_MARGIN_BOTTOM)
        return spannableString
    }

    fun setMarginByKey(spannableString: SpannableString, pattern: String, key: Int) {
        val matcher = Pattern.compile(pattern).matcher(spannableString)
        while (matcher.find()) {
            // The +1 keeps the first newline at normal size, so only the empty line shrinks; e.g.
            // "A\n\nB" matches 1..3 and sizes index 2 to 8 px (false means pixels, not dp).
            spannableString.setSpan(AbsoluteSizeSpan(key, false), matcher.start() + 1, matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
