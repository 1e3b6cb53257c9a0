/*
 * Pure checks that decide whether a new A/B test name and group may be applied, combining name
 * matching with two stored flags. Supported tests are recognised by case-sensitive substrings for
 * the mediation, post-bidding and CTR banner families. The forbidden check instead compares whole
 * names, ignoring case. The class holds no state, and the stored flags are read through the
 * preference API passed in on each call.
 */
package com.almedex.fadscontroler

import com.almedex.fadscontroler.storage.FadsABTestProxySharedPreferenceAPI

internal class FadsVerificationSupportedABTests {

    // checkers
    fun checkIsAlreadyInABTest(
        activeABTestName: String,
        newABTestName: String,
        activeABTestGroupName: String,
        newABTestGroupName: String
    ): Boolean {
        return (activeABTestName == newABTestName && activeABTestGroupName == newABTestGroupName)
    }

    fun checkCanWhetherFAdsInteractWithABTests(newABTestName: String): Boolean {
        return checkIsTestSupported(newABTestName) && newABTestName.isNotBlankOrNotEmptyOrNotNull()
    }

    // #test
    fun checkIsActiveABTestContainsMediationTest(key: String): Boolean {
        // Matching is by substring, so "FAdsAB-MediationNewUser-B" and "xFAdsAB-MediationOldUser"
        // both count, while the bare "FAdsAB-Mediation" does not.
        return key.contains("FAdsAB-MediationNewUser") || key.contains("FAdsAB-MediationNewUser-")
                || key.contains("FAdsAB-MediationOldUser") || key.contains("FAdsAB-MediationOldUser-")
    }

    // #test
    fun checkIsTestNotForbidden(key: String): Boolean {
        // #test
        return !key.equals("FAdsAB-Mediation", ignoreCase = true)
                && !key.equals("FAdsAB-Mediation-", ignoreCase = true)
    }

    // #test
    fun checkIsActiveABTestContainsPostBiddingTest(key: String): Boolean {
        return key.contains("FAdsAB-PostBidding") || key.contains("FAdsAB-PostBidding-")
    }

    private fun checkIsActiveABTestContainsCTRBannerTest(testName: String): Boolean {
        return testName.contains("FAdsAB-CTRBanner") || testName.contains("FAdsAB-CTRBanner-")
    }

    // #test
    fun checkIsABTestNamesValidAndExists(newABTestName: String, activeABTestName: String): Boolean {
        // True when at least one of the two names has non-whitespace content, so an empty new name
        // still passes while a test is active.
        return newABTestName.isNotBlankOrNotEmptyOrNotNull() || activeABTestName.isNotBlankOrNotEmptyOrNotNull()
    }

    // #test
    fun checkIsMediationAlreadyLaunchedSometimeBefore(
        newABTestName: String,
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI
    ): Boolean {
        // Case is ignored in the name, but the stored "proxy_is_first_launch" flag must also be
        // true.
        return (newABTestName.contains("FAdsAB-MediationNewUser", ignoreCase = true)
                && proxySharedPreferenceAPI.getKeyBooleanFromProxy("proxy_is_first_launch"))
    }

    // #test
    fun checkIsTryingToInvokeDefaultABTest(
        newABTestName: String,
        newABTestGroupName: String,
        activeABTestName: String,
        activeABTestGroupName: String
    ): Boolean {
        val isDefaultABTest = newABTestName.equals("none", ignoreCase = true)
        val isDefaultABGroup = newABTestGroupName.equals("none", ignoreCase = true)
        // True only when both new values are "none" in any case and no test or group is active.
        // For example, "NONE" and "none" with an active test of "" and a group of " " returns
        // true.
        return (isDefaultABTest && isDefaultABGroup
                && activeABTestName.isBlankOrEmpty() && activeABTestGroupName.isBlankOrEmpty())
    }

    // #test
    fun checkIsABTestFeatureNotEngaged(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI): Boolean {
        return !proxySharedPreferenceAPI.getKeyBoolean("fads_ab_test_is_engaged")
    }

    // #test
    private fun checkIsTestSupported(testName: String): Boolean {
        val isMediationTest = checkIsActiveABTestContainsMediationTest(testName)
        val isPostBiddingTest = checkIsActiveABTestContainsPostBiddingTest(testName)
        val isCTRBannerTest = checkIsActiveABTestContainsCTRBannerTest(testName)
        // A test counts as supported when it matches any one of the three families.
        return (isMediationTest || isPostBiddingTest || isCTRBannerTest)
    }

}
