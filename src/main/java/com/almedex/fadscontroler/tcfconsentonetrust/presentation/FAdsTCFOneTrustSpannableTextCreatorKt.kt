/*
 * Pixel sizes that the spannable text creator gives to blank lines between banner paragraphs.
 */
@file:JvmName("FAdsTCFOneTrustSpannableTextCreatorKt")

package com.almedex.fadscontroler.tcfconsentonetrust.presentation

const val KEY_MARGIN_TOP = 8

const val KEY_MARGIN_BOTTOM = 4
