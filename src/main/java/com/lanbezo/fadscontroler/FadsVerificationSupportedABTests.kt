/*
 * Classifies A/B test names by prefix and reads the engagement and first-launch flags for
 * FadsProxyABTests, holding no state of its own.
 */
package com.lanbezo.fadscontroler

import com.lanbezo.fadscontroler.storage.FadsABTestProxySharedPreferenceAPI

class FadsVerificationSupportedABTests {
    /**
     * True only when both new strings contain "none" ignoring case and neither stored string has
     * visible text. For example, ("NoneTest", "none", "", "") is true, while ("none", "none", "x",
     * "") is false.
     */
    fun isNoneABTest(newABTestName: String, newABTestGroupName: String,
                     activeABTestName: String, activeABTestGroupName: String) : Boolean {
        val newABTestNameContainNone = newABTestName.contains("none", true)
        val newABTestGroupNameContainNone = newABTestGroupName.contains("none", true)
        return (newABTestNameContainNone && newABTestGroupNameContainNone &&
                (activeABTestName.isBlankOrEmpty() && activeABTestGroupName.isBlankOrEmpty()))
    }

    /**
     * The comparison is case-sensitive on both fields, so a changed group alone makes it false.
     */
    fun isSameABTest(activeABTestName: String,
                     newABTestName: String,
                     activeABTestGroupName: String,
                     newABTestGroupName: String) : Boolean {
        return ((activeABTestName == newABTestName) && (activeABTestGroupName == newABTestGroupName))
    }

    /**
     * Blank names fail both checks, while a name like "FAdsAB-PostBidding-2" passes.
     */
    fun isSupportedABTest(newABTestName: String) : Boolean {
        return (isSupportedTest(newABTestName) && newABTestName.isNotNullOrBlank())
    }

    /**
     * This is a case-sensitive prefix match: any name beginning FAdsAB-MediationNewUser or
     * FAdsAB-MediationOldUser counts, with or without a suffix.
     */
    fun isMediationTest(key: String) : Boolean {
        return key.startsWith("FAdsAB-MediationNewUser") ||
                key.startsWith("FAdsAB-MediationNewUser-") ||
                key.startsWith("FAdsAB-MediationOldUser") ||
                key.startsWith("FAdsAB-MediationOldUser-")
    }

    fun isPostBiddingTest(key: String) : Boolean {
        return key.startsWith("FAdsAB-PostBidding") ||
                key.startsWith("FAdsAB-PostBidding-")
    }

    private fun isCtrBannerTest(key: String) : Boolean {
        return key.startsWith("FAdsAB-CTRBanner") ||
                key.startsWith("FAdsAB-CTRBanner-")
    }

    fun hasAnyABTest(newABTestName: String, activeABTestName: String): Boolean {
        return newABTestName.isNotNullOrBlank() || activeABTestName.isNotNullOrBlank()
    }

    /**
     * The prefix check ignores case, unlike isMediationTest, so "fadsab-mediationnewuser-1" also
     * qualifies while the stored flag is true.
     */
    fun isNewUserFirstLaunch(
        newABTestName: String,
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI
    ): Boolean {
        // The first-launch flag is read from the proxy storage.
        return newABTestName.startsWith("FAdsAB-MediationNewUser", true) &&
                proxySharedPreferenceAPI.getBooleanFromStorage("proxy_is_first_launch")
    }

    /**
     * This is a substring test that ignores case, so "FAdsAB-Mediation" anywhere in the name makes
     * it false, even without a known mediation prefix.
     */
    fun isNonMediationTest(key: String): Boolean {
        return !key.contains("FAdsAB-Mediation", true) &&
                !key.contains("FAdsAB-Mediation-", true)
    }

    /**
     * True while the engaged flag is unset; notifyFeatureEngaged sets it and resetABTestFlags
     * clears it.
     */
    fun isNotEngaged(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI): Boolean {
        return !proxySharedPreferenceAPI.getBoolean("fads_ab_test_is_engaged")
    }

    private fun isSupportedTest(newABTestName: String): Boolean {
        return (isMediationTest(newABTestName) ||
                isPostBiddingTest(newABTestName) ||
                isCtrBannerTest(newABTestName))
    }
}
