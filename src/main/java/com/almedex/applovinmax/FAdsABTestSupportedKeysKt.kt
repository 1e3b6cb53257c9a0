/*
 * Key string identifying the post-bidding A/B test.
 */
@file:JvmName("FAdsABTestSupportedKeysKt")

package com.almedex.applovinmax

const val KEY_FADS_SUPPORTED_AB_TEST_POST_BIDDING = "FAdsAB-PostBidding"
