/*
 * Screen width and height in pixels, passed to text autosizing.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

internal data class FAdsTCFOneTrustScreeSize(
    val widthPx: Int,
    val heightPx: Int
)
