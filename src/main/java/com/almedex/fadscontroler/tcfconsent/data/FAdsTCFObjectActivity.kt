/*
 * Holds one nullable Activity reference in an immutable data-class value.
 */
package com.almedex.fadscontroler.tcfconsent.data

import android.app.Activity

data class FAdsTCFObjectActivity(
    val activity: Activity?,
)
