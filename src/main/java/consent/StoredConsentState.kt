/*
 * Merges the four consent stores into one answer, where a single positive store is enough.
 */
package consent

import sdk.ConsentState

internal class StoredConsentState(
    cache: ConsentCache,
    private val storage: ConsentStorage
) : ConsentState {

    /**
     * Short-circuits on the first true flag. For example, if only the v4 file holds true, the
     * first three lookups return false and the result is true.
     */
    override fun isConsentGranted(): Boolean {
        return storage.getStorageFlag("fads_grant_consent") ||
                storage.getFadskitFlag("fAdsKitSetGDPRisConsented") ||
                storage.getV3Flag("fads_grant_consent") ||
                storage.getV4Flag("fads_grant_consent")
    }

    /**
     * True when any store has the key at all, even if its value is false.
     */
    override fun hasConsentRecord(): Boolean {
        return storage.hasStorageKey("fads_grant_consent") ||
                storage.hasFadskitKey("fAdsKitSetGDPRisConsented") ||
                storage.hasV3Key("fads_grant_consent") ||
                storage.hasV4Key("fads_grant_consent")
    }
}
