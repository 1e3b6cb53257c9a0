/*
 * Data class around a nullable Activity, giving value equality and copy.
 */
package com.almedex.applovinmax.cmp.data

import android.app.Activity

internal data class ObjectActivity(val activity: Activity?)
