package f

import com.google.android.gms.ads.initialization.InitializationStatus
import com.lanbezo.admobmediation.VoidAction

/** Guards the SDK start with the config's own timeout; FAdsCustomTimeoutInitUseCase does it. */
interface CustomTimeoutInitUseCase {
    fun onInitializationStatus(initializationStatus: InitializationStatus)
    fun scheduleCustomTimeout(onTimeoutAction: VoidAction)
    fun isCustomTimeoutEnabled(): Boolean
}
