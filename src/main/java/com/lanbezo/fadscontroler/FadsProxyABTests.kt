/*
 * Decides how an incoming A/B test name and group are applied, keeping the active pair and two
 * one-shot flags in preference storage and reporting transitions to a FadsProxyDelegate.
 * processABTest drops "none", empty and unchanged inputs, then stores the new pair, clears the
 * flags, reports the received state and branches on the test kind. resumeABTest is the later step:
 * for mediation or post-bidding names it reports engagement once, and only after a state change
 * was saved. All name classification is delegated to FadsVerificationSupportedABTests.
 */
package com.lanbezo.fadscontroler

import android.util.Log
import com.lanbezo.fadscontroler.storage.FadsABTestProxySharedPreferenceAPI

class FadsProxyABTests(private val fadsSupportedABTests: FadsVerificationSupportedABTests = FadsVerificationSupportedABTests()) {
    /**
     * Null name or group become empty strings. The stored pair is read before any write, so every
     * guard compares against the previous test, and each guard returns without touching storage.
     */
    fun processABTest(delegate: FadsProxyDelegate,
                      proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
                      newABTestName : String?,
                      newABTestGroupName : String?) {
        val newABTestNameNonNull = newABTestName ?: ""
        val newABTestGroupNameNonNull = newABTestGroupName ?: ""
        val activeABTestName = proxySharedPreferenceAPI.getString("fads_ab_test_name")
        val activeABTestGroupName = proxySharedPreferenceAPI.getString("fads_ab_test_group_name")
        val isNoneABTest = this.fadsSupportedABTests.isNoneABTest(newABTestNameNonNull, newABTestGroupNameNonNull, activeABTestName, activeABTestGroupName)

        // A pair in which both strings contain "none" in any case is ignored only while nothing is
        // stored; with a stored test it goes on and replaces that test.
        if (isNoneABTest) {
            Log.d("FadsProxyABTests", "error to try to invoke 'none' ABTest")
            return
        }

        // Example: an empty new name with nothing stored returns here, while an empty new name
        // with a stored test continues.
        val hasAnyABTest = this.fadsSupportedABTests.hasAnyABTest(newABTestNameNonNull, activeABTestName)
        if (!hasAnyABTest) {
            Log.d("FadsProxyABTests","ABTestNames are noteExists: $newABTestNameNonNull $activeABTestName")
            return
        }

        val isSameABTest = this.fadsSupportedABTests.isSameABTest(
            activeABTestName,
            newABTestNameNonNull,
            activeABTestGroupName,
            newABTestGroupNameNonNull
        )
        // Both name and group must match exactly to stop here, so a new group under the same name
        // counts as a new test.
        if (isSameABTest) {
            Log.d("FadsProxyABTests", "fAdsProxySetABTests already in the test")
            return
        }
        onABTestStateReceived(
            proxySharedPreferenceAPI,
            newABTestNameNonNull,
            newABTestGroupNameNonNull,
            activeABTestName,
            delegate
        )
    }

    /**
     * The pair is saved and the flags are cleared before any callback, so saveABTestStateChanged,
     * which fires only while its flag is false, can report this test.
     */
    private fun onABTestStateReceived(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI, newABTestName : String, newABTestGroupName : String, activeABTestName: String, delegate: FadsProxyDelegate) {
        saveNewABTest(proxySharedPreferenceAPI, newABTestName, newABTestGroupName)
        resetABTestFlags(proxySharedPreferenceAPI)
        FadsProxyLogs.writeLog("FadsProxyABTests ABTestStateReceived: ${newABTestName} groupName: $newABTestGroupName")
        delegate.FAdsProxyABTestStateReceived(newABTestName, newABTestGroupName)
        val isNonMediationTest = this.fadsSupportedABTests.isNonMediationTest(newABTestName)
        // Names containing "FAdsAB-Mediation" in any case stop after the received callback, and
        // the stored pair is kept.
        if (!isNonMediationTest) {
            FadsProxyLogs.writeLog("FadsProxyABTests AB test interaction error, forbidden test.")
        } else {
            // Only non-mediation names reach here, so "supported" means a PostBidding or CTRBanner
            // prefix; every other name goes to handleUnknownABTest.
            val isSupportedABTest = this.fadsSupportedABTests.isSupportedABTest(newABTestName)
            if (isSupportedABTest) {
                handleFirstLaunchABTest(
                    abTestName = newABTestName,
                    proxySharedPreferenceAPI = proxySharedPreferenceAPI,
                    delegate = delegate,
                    groupName = newABTestGroupName,
                    activeName = activeABTestName
                )
            } else {
                handleUnknownABTest(
                    abTestName = newABTestName,
                    proxySharedPreferenceAPI = proxySharedPreferenceAPI,
                    groupName = newABTestGroupName,
                    delegate = delegate
                )
            }
        }
    }

    private fun handleFirstLaunchABTest(
        abTestName: String,
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
        delegate: FadsProxyDelegate,
        groupName: String,
        activeName: String
    ) {
        // This is true only for names starting with FAdsAB-MediationNewUser in any case while the
        // stored first-launch flag is set, and only then is the state change withheld.
        val isInvokedOnFirstLaunch =
            this.fadsSupportedABTests.isNewUserFirstLaunch(
                abTestName,
                proxySharedPreferenceAPI
            )
        val isAllowedInvokeFirstLaunch = !isInvokedOnFirstLaunch
        if (isAllowedInvokeFirstLaunch) {
            saveABTestStateChanged(
                proxySharedPreferenceAPI = proxySharedPreferenceAPI,
                delegate = delegate,
                abTestName = abTestName,
                groupName = groupName
            )
        } else {
            FadsProxyLogs.writeLog("FadsProxyABTests Error, cannot save ABTestStateChanged, mediation has been already launching sometime before $abTestName / $activeName")
        }
    }


    /**
     * Unknown names are reported as changed and at once as engaged with isV2Enabled false. Setting
     * the engaged flag makes later engageABTestFeature calls return early until the flags are
     * reset.
     */
    private fun handleUnknownABTest(
        abTestName: String,
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
        delegate: FadsProxyDelegate,
        groupName: String
    ) {
        FadsProxyLogs.writeLog("FadsProxyABTests invokeStrategyInCaseUnknownTest: $abTestName groupName: $groupName")
        saveABTestStateChanged(
            proxySharedPreferenceAPI = proxySharedPreferenceAPI,
            delegate = delegate,
            abTestName = abTestName,
            groupName = groupName
        )
        notifyFeatureEngaged(
            proxySharedPreferenceAPI = proxySharedPreferenceAPI,
            delegate = delegate,
            abTestName = abTestName,
            groupName = groupName,
            isV2Enabled = false
        )
    }

    private fun saveNewABTest(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI, abTestName: String, groupName: String) {
        FadsProxyLogs.writeLog("FadsProxyABTests saveNewABTest: $abTestName groupName: $groupName")
        proxySharedPreferenceAPI.putString("fads_ab_test_name", abTestName)
        proxySharedPreferenceAPI.putString("fads_ab_test_group_name", groupName)
    }

    /**
     * Clearing both flags re-arms the one-shot callbacks for the newly saved test.
     */
    private fun resetABTestFlags(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI) {
        proxySharedPreferenceAPI.putBoolean("fads_ab_test_is_state_changed", false)
        proxySharedPreferenceAPI.putBoolean("fads_ab_test_is_engaged", false)
    }

    /**
     * A null testName falls back to the stored name, but the group is always the stored one,
     * whatever name is passed. CTRBanner and other names only log.
     */
    fun resumeABTest(testName:String?,
                                       fadsProxyDelegate: FadsProxyDelegate,
                                       proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI
    ) {
        var abTestName = testName ?: proxySharedPreferenceAPI.getString("fads_ab_test_name")
        val groupName = proxySharedPreferenceAPI.getString("fads_ab_test_group_name")

        if (fadsSupportedABTests.isMediationTest(abTestName)) {
            engageABTestFeature(
                proxySharedPreferenceAPI,
                fadsProxyDelegate,
                abTestName,
                groupName
            )
        } else if (fadsSupportedABTests.isPostBiddingTest(abTestName) ) {
            engageABTestFeature(
                proxySharedPreferenceAPI,
                fadsProxyDelegate,
                abTestName,
                groupName
            )
        } else {
            FadsProxyLogs.writeLog("FadsProxyABTests error to invokeABTestFeatureEngaged,unknown test: $abTestName")
        }
    }

    /**
     * Engagement needs engaged=false and state-changed=true. Example: (false, true) notifies,
     * while (false, false) right after a reset, or (true, true), returns.
     */
    private fun engageABTestFeature(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
                                    delegate: FadsProxyDelegate, abTestName : String, groupName : String) {
        val isNotEngaged = this.fadsSupportedABTests.isNotEngaged(proxySharedPreferenceAPI)
        if (!(isNotEngaged && proxySharedPreferenceAPI.getBoolean("fads_ab_test_is_state_changed"))) {
            FadsProxyLogs.writeLog("FadsProxyABTests error to invokeABTestFeatureEngaged,already had been invoke invokeABTestFeatureEngaged:$abTestName groupName: $groupName")
            return
        }
        notifyFeatureEngaged(
            proxySharedPreferenceAPI = proxySharedPreferenceAPI,
            delegate = delegate,
            abTestName = abTestName,
            groupName = groupName,
            isV2Enabled = true
        )
    }

    /**
     * The engaged flag is set before the delegate is called, so a repeated or nested resumeABTest
     * call sees it and returns early.
     */
    private fun notifyFeatureEngaged(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI, delegate: FadsProxyDelegate, abTestName : String, groupName : String, isV2Enabled : Boolean) {
        proxySharedPreferenceAPI.putBoolean("fads_ab_test_is_engaged", true)
        FadsProxyLogs.writeLog("FadsProxyABTests ABTestFeatureEngaged: $abTestName groupName: $groupName $isV2Enabled")
        delegate.FAdsProxyABTestFeatureEngaged(
            abTestName,
            groupName,
            isV2Enabled,
        )
    }

    /**
     * The state-changed flag gates this callback to once per test, and resetABTestFlags clears it
     * for the next new test.
     */
    private fun saveABTestStateChanged(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI, delegate: FadsProxyDelegate, abTestName: String, groupName : String) {
        val isSaved = proxySharedPreferenceAPI.getBoolean("fads_ab_test_is_state_changed")
        if (!isSaved) {
            proxySharedPreferenceAPI.putBoolean("fads_ab_test_is_state_changed", true)
            FadsProxyLogs.writeLog("FadsProxyABTests ABTestStateChanged: $abTestName groupName: $groupName")
            delegate.FAdsABTestStateChanged(abTestName, groupName)
        } else {
            FadsProxyLogs.writeLog("FadsProxyABTests saveABTestStateChanged false")
        }
    }
}
