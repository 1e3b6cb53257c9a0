/*
 * Holds one nullable Activity, with equality and hashing derived from it.
 */
package com.almedex.fadskit.sdk.common.system

import android.app.Activity

data class ObjectActivity(val activity: Activity?)
