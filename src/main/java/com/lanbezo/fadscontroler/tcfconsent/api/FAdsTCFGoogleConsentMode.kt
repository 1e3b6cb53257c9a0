/*
 * Holds four Google consent mode values as integers, each defaulting to zero.
 */
package com.lanbezo.fadscontroler.tcfconsent.api

data class FAdsTCFGoogleConsentMode(
    val adStorage : Int = 0,
    val adUserData : Int = 0,
    val adPersonalization : Int  = 0,
    val analyticsStorage : Int  = 0
)
