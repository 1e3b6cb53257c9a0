/*
 * Turns the stored consent-mode string into a GoogleConsentType. It reads the string through
 * CommonSharedPreferencesStore and maps one character to each consent slot.
 */
package unnamed

import com.dalmelio.xcmp.data.state.gcm.GCMConsentStatus
import com.dalmelio.xcmp.data.state.gcm.GoogleConsentType
import com.dalmelio.xcmp.domain.gcm.GoogleConsentMode

class GoogleConsentModeStore(private val commonSharedPref: CommonSharedPreferencesStore) : GoogleConsentMode {

    override fun getConsentType(): GoogleConsentType {
        val values = commonSharedPref.getValue(
            "XCMP_ConsentModeValues",
            String::class.java,
            false
        ) as String

        // Each character maps by its digit value, and a non-digit or a digit outside 1 to 4
        // becomes NOT_AVAILABLE_YET. For example, "120" gives GRANTED, DENIED, NOT_AVAILABLE_YET.
        val consents = values.map { value ->
            val intValue = value.digitToIntOrNull()
            when (intValue) {
                1 -> GCMConsentStatus.GRANTED
                2 -> GCMConsentStatus.DENIED
                3 -> GCMConsentStatus.NOT_APPLY
                4 -> GCMConsentStatus.NOT_CONFIGURED
                else -> GCMConsentStatus.NOT_AVAILABLE_YET
            }
        }

        // Only the first four positions are used, and a shorter string fills the missing slots
        // with NOT_AVAILABLE_YET.
        return GoogleConsentType(
            consents.getOrElse(0) { GCMConsentStatus.NOT_AVAILABLE_YET },
            consents.getOrElse(1) { GCMConsentStatus.NOT_AVAILABLE_YET },
            consents.getOrElse(2) { GCMConsentStatus.NOT_AVAILABLE_YET },
            consents.getOrElse(3) { GCMConsentStatus.NOT_AVAILABLE_YET }
        )
    }
}
