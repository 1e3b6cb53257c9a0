/*
 * Tracks one current A/B test in preference storage: its name and group under
 * "fads_ab_test_name"/"fads_ab_test_group_name", plus two flags, "fads_ab_test_is_state_changed"
 * and "fads_ab_test_is_engaged". fAdsSetABTests accepts a new assignment after the checks in
 * FadsVerificationSupportedABTests. It stores the pair, clears both flags and reports the test as
 * received, then may report state changed and engaged. invokeABTestFeatureEngaged is the later
 * step, and it needs the state-changed flag already set. Every delegate callback runs
 * synchronously on the calling thread.
 */
package com.almedex.fadscontroler

import android.util.Log
import com.almedex.fadscontroler.storage.FadsABTestProxySharedPreferenceAPI

/**
 * Every decision about which tests are valid, forbidden, known or already engaged comes from this
 * verifier; this class only sequences storage writes and delegate calls.
 */
internal class FadsProxyABTests(private val fadsSupportedABTests: FadsVerificationSupportedABTests = FadsVerificationSupportedABTests()) {

    fun fAdsSetABTests(
        delegate: FadsProxyDelegate,
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
        ABTestName: String?,
        groupName: String?
    ) {
        // Null names are normalized to "" before every check and before storing.
        val finalABTestName = ABTestName ?: ""
        val finalGroupName = groupName ?: ""
        // The stored pair is read before anything is written, so checks compare the incoming
        // assignment with the previous one. invokeStrategyInCaseABTestValid receives the old name.
        val ABTestNameLocal = proxySharedPreferenceAPI.getKeyString("fads_ab_test_name")
        val groupNameLocal = proxySharedPreferenceAPI.getKeyString("fads_ab_test_group_name")
        // Three gates run in order: the default-test check, the names-valid check and the
        // already-in-test check. A rejection only logs and leaves storage untouched.
        if (fadsSupportedABTests.checkIsTryingToInvokeDefaultABTest(
                finalABTestName,
                finalGroupName,
                ABTestNameLocal,
                groupNameLocal
            )
        ) {
            Log.d("FadsProxyABTests", "error to try to invoke 'none' ABTest")
        } else {
            if (fadsSupportedABTests.checkIsABTestNamesValidAndExists(
                    finalABTestName,
                    ABTestNameLocal
                )
            ) {
                // check is it ab test already received
                if (fadsSupportedABTests.checkIsAlreadyInABTest(
                        ABTestNameLocal,
                        finalABTestName,
                        groupNameLocal, finalGroupName
                    )
                ) {
                    Log.d("FadsProxyABTests", "fAdsProxySetABTests already in the test")
                } else {
                    invokeStrategyInCaseABTestValid(
                        proxySharedPreferenceAPI,
                        finalABTestName,
                        finalGroupName,
                        ABTestNameLocal,
                        delegate
                    )
                }
            } else {
                Log.d(
                    "FadsProxyABTests",
                    "ABTestNames are noteExists: $finalABTestName $ABTestNameLocal"
                )
            }
        }
    }

    /**
     * A null name falls back to the stored test name, but the group is always read from storage,
     * even when a name is passed.
     */
    fun invokeABTestFeatureEngaged(
        ABTestName: String?,
        fadsProxyDelegate: FadsProxyDelegate,
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI
    ) {
        val ABTestNameLocal =
            ABTestName ?: proxySharedPreferenceAPI.getKeyString("fads_ab_test_name")
        val groupName = proxySharedPreferenceAPI.getKeyString("fads_ab_test_group_name")
        // if current AB test is mediation test
        when {
            // Only tests the verifier classifies as mediation or postbidding go on; both branches
            // call invokeABTestEngaged the same way.
            fadsSupportedABTests.checkIsActiveABTestContainsMediationTest(ABTestNameLocal) -> {
                invokeABTestEngaged(
                    proxySharedPreferenceAPI,
                    fadsProxyDelegate,
                    ABTestNameLocal,
                    groupName
                )
            }
            // if current AB test is postbidding test
            fadsSupportedABTests.checkIsActiveABTestContainsPostBiddingTest(ABTestNameLocal) -> {
                invokeABTestEngaged(
                    proxySharedPreferenceAPI,
                    fadsProxyDelegate,
                    ABTestNameLocal,
                    groupName
                )
            }
            else -> FadsProxyLogs.writeLogs("FadsProxyABTests error to invokeABTestFeatureEngaged,unknown test: $ABTestNameLocal")
        }
    }

    /**
     * Reports engaged with invokedByAppDeveloper = true only when the verifier says the feature is
     * not yet engaged and the state-changed flag is true. The flag is false right after a new test
     * is stored until saveABTestStateChanged sets it.
     */
    fun invokeABTestEngaged(
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
        fadsProxyDelegate: FadsProxyDelegate,
        ABTestName: String,
        groupName: String
    ) {
        if (fadsSupportedABTests.checkIsABTestFeatureNotEngaged(
                proxySharedPreferenceAPI
            ) && proxySharedPreferenceAPI.getKeyBoolean("fads_ab_test_is_state_changed")
        ) {
            saveABTestEngaged(
                proxySharedPreferenceAPI,
                fadsProxyDelegate,
                ABTestName,
                groupName,
                true
            )
        } else {
            FadsProxyLogs.writeLogs("FadsProxyABTests error to invokeABTestFeatureEngaged,already had been invoke invokeABTestFeatureEngaged:$ABTestName groupName: $groupName")
        }
    }

    /**
     * Clears both flags so the changed and engaged steps can fire again for a newly stored test.
     */
    fun resentInStorageStateIsABTestChangedAndEngaged(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI) {
        proxySharedPreferenceAPI.saveKey("fads_ab_test_is_state_changed", false)
        proxySharedPreferenceAPI.saveKey("fads_ab_test_is_engaged", false)
    }

    /**
     * The last parameter receives the previously stored test name from
     * invokeStrategyInCaseABTestValid and appears only in the log line.
     */
    fun checkIsMediationAlreadyLaunchedSometimeBefore(
        ABTestName: String,
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
        fadsProxyDelegate: FadsProxyDelegate,
        finalGroupName: String,
        finalABTestName: String
    ) {
        // If the verifier reports that mediation ran before for this test, the state-changed flag
        // stays false. That also keeps invokeABTestEngaged from firing later.
        if (fadsSupportedABTests.checkIsMediationAlreadyLaunchedSometimeBefore(
                ABTestName, proxySharedPreferenceAPI
            )
        ) {
            FadsProxyLogs.writeLogs("FadsProxyABTests Error, cannot save ABTestStateChanged, mediation has been already launching sometime before $ABTestName / $finalABTestName")
        } else {
            saveABTestStateChanged(
                proxySharedPreferenceAPI,
                fadsProxyDelegate,
                ABTestName,
                finalGroupName
            )
        }
    }

    /**
     * Invoke strategy in this case if, AB test is valid as intermediate objects, also strikes all possible unvalid cases
     */
    fun invokeStrategyInCaseABTestValid(
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
        finalABTestName: String,
        finalGroupName: String,
        ABTestNameLocal: String,
        fadsProxyDelegate: FadsProxyDelegate
    ) {
        // Order matters: the new pair is stored and both flags reset before any check.
        // saveABTestStateChanged therefore sees false and can notify for this test. A forbidden
        // test still stays stored and reported as received.
        saveNewABTest(proxySharedPreferenceAPI, finalABTestName, finalGroupName)
        resentInStorageStateIsABTestChangedAndEngaged(proxySharedPreferenceAPI)
        FadsProxyLogs.writeLogs("FadsProxyABTests ABTestStateReceived: $finalABTestName groupName: $finalGroupName")
        fadsProxyDelegate.FAdsProxyABTestStateReceived(finalABTestName,finalGroupName)
        if (fadsSupportedABTests.checkIsTestNotForbidden(finalABTestName)) {
            // Tests FAds can interact with only get the state-changed step here; engagement waits
            // for invokeABTestFeatureEngaged. Other tests are marked changed and engaged at once.
            if (fadsSupportedABTests.checkCanWhetherFAdsInteractWithABTests(finalABTestName)) {
                checkIsMediationAlreadyLaunchedSometimeBefore(
                    finalABTestName,
                    proxySharedPreferenceAPI,
                    fadsProxyDelegate,
                    finalGroupName,
                    ABTestNameLocal
                )
            } else {
                invokeStrategyInCaseUnknownTest(
                    proxySharedPreferenceAPI,
                    fadsProxyDelegate,
                    finalABTestName,
                    finalGroupName
                )
            }
        } else {
            FadsProxyLogs.writeLogs("FadsProxyABTests AB test interaction error, forbidden test.")
        }
    }

    private fun invokeStrategyInCaseUnknownTest(
        proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI,
        fadsProxyDelegate: FadsProxyDelegate,
        ABTestName: String,
        groupName: String
    ) {
        FadsProxyLogs.writeLogs("FadsProxyABTests invokeStrategyInCaseUnknownTest: $ABTestName groupName: $groupName")
        // The changed step runs first, so the state-changed callback comes before the engaged
        // callback, which carries invokedByAppDeveloper = false.
        saveABTestStateChanged(proxySharedPreferenceAPI, fadsProxyDelegate, ABTestName, groupName)
        saveABTestEngaged(proxySharedPreferenceAPI, fadsProxyDelegate, ABTestName, groupName, false)
    }

    private fun saveABTestStateChanged(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI, fadsProxyDelegate: FadsProxyDelegate, ABTestName: String, groupName: String) {
        // The flag check makes FAdsABTestStateChanged fire at most once between resets.
        val stateChanged = proxySharedPreferenceAPI.getKeyBoolean("fads_ab_test_is_state_changed")
        if (!stateChanged) {
            proxySharedPreferenceAPI.saveKey("fads_ab_test_is_state_changed", true)
            FadsProxyLogs.writeLogs("FadsProxyABTests ABTestStateChanged: $ABTestName groupName: $groupName")
            fadsProxyDelegate.FAdsABTestStateChanged(ABTestName, groupName)
        } else {
            FadsProxyLogs.writeLogs("FadsProxyABTests saveABTestStateChanged false")
        }
    }

    private fun saveABTestEngaged(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI, fadsProxyDelegate: FadsProxyDelegate, ABTestName: String, groupName: String, invokedByAppDeveloper: Boolean) {
        // Sets the flag and notifies unconditionally; all guarding happens in the callers.
        proxySharedPreferenceAPI.saveKey("fads_ab_test_is_engaged", true)
        FadsProxyLogs.writeLogs("FadsProxyABTests ABTestFeatureEngaged: $ABTestName groupName: $groupName $invokedByAppDeveloper")
        fadsProxyDelegate.FAdsProxyABTestFeatureEngaged(ABTestName, groupName, invokedByAppDeveloper)
    }

    fun saveNewABTest(proxySharedPreferenceAPI: FadsABTestProxySharedPreferenceAPI, finalABTestName: String, finalGroupName: String) {
        FadsProxyLogs.writeLogs("FadsProxyABTests saveNewABTest: $finalABTestName groupName: $finalGroupName")
        // Overwrites the stored pair without touching either flag; invokeStrategyInCaseABTestValid
        // resets the flags right after.
        proxySharedPreferenceAPI.saveKey("fads_ab_test_name", finalABTestName)
        proxySharedPreferenceAPI.saveKey("fads_ab_test_group_name", finalGroupName)
    }

}
