/*
 * ClickableSpan that runs the supplied callback on every tap, ignoring the tapped view.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.presentation

import android.text.style.ClickableSpan
import android.view.View

class FAdsTCFOneTrustClickableSpan(private val callbackToClick: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) {
        callbackToClick()
    }
}
