/*
 * Answers consent questions by OR-ing the same check over four stores; the fadskit store uses its
 * own key.
 */
package storage

import consent.ConsentChecker

/**
 * Aggregates consent signals from multiple preference stores.
 */
internal class StoredConsentChecker(
    private val consentCache: ConsentCache,
    private val prefsStore: ConsentStorage
) : ConsentChecker {

    /**
     * True when any store merely holds the key, even if every stored flag is false.
     */
    override fun hasConsentRecord(): Boolean {
        return prefsStore.hasStorageKey(FADS_CONSENT_KEY) ||
            prefsStore.hasFadskitKey(FADSKIT_CONSENT_KEY) ||
            prefsStore.hasV3Key(FADS_CONSENT_KEY) ||
            prefsStore.hasV4Key(FADS_CONSENT_KEY)
    }

    override fun isConsentGranted(): Boolean {
        // Stops at the first true, so a stored false never overrides another store's true; for
        // example, storage false and v4 true gives true.
        return prefsStore.readStorageFlag(FADS_CONSENT_KEY) ||
            prefsStore.readFadskitFlag(FADSKIT_CONSENT_KEY) ||
            prefsStore.readV3Flag(FADS_CONSENT_KEY) ||
            prefsStore.readV4Flag(FADS_CONSENT_KEY)
    }

    private companion object {
        const val FADS_CONSENT_KEY = "fads_grant_consent"
        const val FADSKIT_CONSENT_KEY = "fAdsKitSetGDPRisConsented"
    }
}
