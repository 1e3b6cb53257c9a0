/*
 * String keys for storing A/B test state in preferences, plus the names of mediation and
 * post-bidding tests. Two further constants give the mediation prefix "-" and "none" as the
 * default test name.
 */
package com.almedex.fadscontroler.storage

const val KEY_FADS_PREFERENCES_AB_TEST_IS_ENGAGED: String = "fads_ab_test_is_engaged"
const val KEY_FADS_PREFERENCES_AB_TEST_NAME: String = "fads_ab_test_name"
const val KEY_FADS_PREFERENCES_AB_TEST_GROUP_NAME: String = "fads_ab_test_group_name"
const val KEY_FADS_PREFERENCES_AB_TEST_STATE_IS_CHANGED: String = "fads_ab_test_is_state_changed"
const val KEY_FADS_PREFERENCES_AB_TEST_CONFIG: String = "FAdsABTestConfig"

const val KEY_FADS_FORBIDDEN_AB_TEST_MEDIATION: String = "FAdsAB-Mediation"
const val KEY_FADS_SUPPORTED_AB_TEST_POST_BIDDING: String = "FAdsAB-PostBidding"
const val KEY_FADS_SUPPORTED_AB_TEST_MEDIATION_OLD_USER: String = "FAdsAB-MediationOldUser"
const val KEY_FADS_SUPPORTED_AB_TEST_MEDIATION_NEW_USER: String = "FAdsAB-MediationNewUser"

const val KEY_FADS_AB_TEST_MEDIATION_PREFIX: String = "-"

const val KEY_FADS_AB_TEST_MEDIATION_DEFAULT_TEST = "none"
