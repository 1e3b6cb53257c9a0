@file:JvmName("FAdsTCFTimeHandlerKt")

package com.almedex.fadscontroler.tcfconsent

// 30sec
const val KEY_REQUEST_TIME_OUT_SEC = 30_000L
