/*
 * Collects display names of mediated ad networks as private string constants inside one internal
 * object, so only code within that object can read them.
 */
package com.almedex.admobmediation.mappers

internal object NetworkNames {
    private const val IRONSOURCE = "IronSource"
    private const val DT_EXCHANGE = "DT Exchange"
    private const val LIFTOFF = "Liftoff"
    private const val MY_TARGET = "myTarget"
    private const val MINTEGRAL = "Mintegral"
    private const val ADMOB = "AdMob"
    private const val FACEBOOK = "Facebook"
    private const val OGURY = "Ogury"
    private const val APPLOVIN = "Applovin"
    /**
     * Same spelling as the error domain used in the DraraTix banner listener's AdError.
     */
    private const val DRARATIX = "DraraTix"
    private const val AMAZON_APS = "AmazonAPS"
    private const val BID_MACHINE = "BidMachine"
    private const val PANGLE = "Pangle"
    private const val IN_MOBI = "InMobi"
    private const val UNITY_ADS = "UnityAds"
    private const val CHARTBOOST = "Chartboost"
    private const val YANDEX = "Yandex"
}
