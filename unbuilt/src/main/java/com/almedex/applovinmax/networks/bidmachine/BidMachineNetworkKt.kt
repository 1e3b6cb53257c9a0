/*
 * Shared constants for the BidMachine network integration: string keys for seller, placement,
 * price-floor and test-mode settings, numeric post-bid defaults and a pause, integer codes for
 * three ad formats, and a name and prefix for the network.
 */
@file:JvmName("BidMachineNetworkKt")

package com.almedex.applovinmax.networks.bidmachine

const val KEY_POST_BID_DEFAULT_FLOOR = 1.1
const val KEY_POST_BID_FAILED_DEFAULT_CPM = 0.05
const val FAKE_POST_BID_PAUSE = 1000L

const val KEY_BID_MACHINE_TEST_MODE = "isTest"

const val KEY_BID_MACHINE_TEST_EXPIRED = "isTestExpired"
const val KEY_BID_MACHINE_TEST_TIMEOUT = "isTestRequestTimeout"
const val KEY_BID_MACHINE_TEST_FAIL_TO_PLAY = "isTestFailToPlay"
const val KEY_BID_MACHINE_TEST_FAIL_TO_SHOW = "isTestFailToShow"

const val KEY_BID_MACHINE = "sellerId"
const val KEY_BID_MACHINE_PLACEMENT_ID = "placementId"
const val KEY_BID_MACHINE_PRICE_FLOOR = "priceFloorMultiplier"
const val KEY_BID_MACHINE_PRICE_FLOOR_MIN = "priceFloorMinCPM"

/**
 * Banner, interstitial and rewarded get the distinct codes 0, 1 and 2, and each must stay unique
 * for the formats to be told apart.
 */
const val KEY_BANNER = 0
const val KEY_INTERSTITIAL = 1
const val KEY_REWARDED = 2

const val NAME_NETWORK_BID_MACHINE_PREFIX = "BM_"
const val NAME_NETWORK_BID_MACHINE = "bidmachine"
