/*
 * Placeholder for the vendor count and newline runs that frame the IAB title.
 */
@file:JvmName("FAdsTCFOneTrustUseCaseKt")

package com.almedex.fadscontroler.tcfconsentonetrust.domain

const val KEY_NEW_LINE_START_IAB_TITLE = "\n\n"
const val KEY_NEW_LINE_END_IAB_TITLE = "\n\n\n"
const val KEY_VENDOR_PLACEMENT = "[VENDOR_NUMBER]"
