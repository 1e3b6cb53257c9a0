/*
 * Maps the stored XCMP_EEA integer to a UserRegionStatus.
 */
package unnamed

import com.dalmelio.xcmp.data.state.region.UserRegionStatus
import com.dalmelio.xcmp.domain.region.UserRegion

internal class UserRegionImpl(private val commonSharedPref: CommonSharedPreferencesStore) : UserRegion {
    override fun getRegionStatus(): UserRegionStatus {
        // 0 gives NON_EEA and 1 gives EEA; any other result gives UNKNOWN.
        return when (commonSharedPref.getValue("XCMP_EEA", Int::class.java, false)) {
            0 -> UserRegionStatus.NON_EEA
            1 -> UserRegionStatus.EEA
            else -> UserRegionStatus.UNKNOWN
        }
    }
}
