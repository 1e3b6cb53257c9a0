/*
 * Text size bounds in dp for the autoscaling delegate, plus a pixel reserve subtracted from
 * available height.
 */
@file:JvmName("FAdsTCFUITextAutoscalingDelegateKt")

package com.almedex.fadscontroler.tcfconsentonetrust.presentation

const val KEY_TEXT_SIZE_40 = 40
const val KEY_TEXT_SIZE_16 = 16
const val KEY_TEXT_SIZE_50 = 50
const val KEY_TEXT_SIZE_25 = 25
const val KEY_TEXT_SIZE_2 = 2

// small space between all views
const val KEY_SAFE_ARE = 100
