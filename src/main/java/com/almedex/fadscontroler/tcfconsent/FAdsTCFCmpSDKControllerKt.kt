/*
 * File-private error code for a failed start of the consent activity.
 */
package com.almedex.fadscontroler.tcfconsent

private const val FADS_TCF_SHOW_ACTIVITY_ERROR_CODE: String = "1000"
