/*
 * Four integer consent signals, each zero unless given.
 */
package com.lanbezo.tcf

data class TCFGoogleConsentMode constructor(
    val adStorage: Int = 0,
    val adUserData: Int = 0,
    val adPersonalization: Int = 0,
    val analyticsStorage: Int = 0
)
