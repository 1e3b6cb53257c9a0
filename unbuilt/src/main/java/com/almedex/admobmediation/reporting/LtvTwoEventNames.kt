/*
 * Holds the second user-value event name as a private string constant.
 */
package com.almedex.admobmediation.reporting

internal object LtvTwoEventNames {
    private const val LTV_2_EVENT = "ad_user_value_2"
}
