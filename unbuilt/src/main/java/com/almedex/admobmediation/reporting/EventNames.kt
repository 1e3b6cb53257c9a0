/*
 * Holds the user-value event name as a private string constant.
 */
package com.almedex.admobmediation.reporting

internal object EventNames {
    private const val LTV_EVENT = "ad_user_value"
}
