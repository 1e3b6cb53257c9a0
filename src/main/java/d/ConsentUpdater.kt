package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager

interface ConsentUpdater {
    /**
     * Обновляет CCPA для конкретной сети.
     * @param activity Activity для вызовов SDK (если нужна).
     * @param personalManager Объект с правилами.
     */
    fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager)

    /**
     * Обновляет GDPR для конкретной сети.
     * @param activity Activity для вызовов SDK (если нужна).
     * @param personalManager Объект с правилами.
     */
    fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager)

    /**
     * The default does nothing, so updaters with separate GDPR and CCPA calls need not override
     * it. Moloco puts all its logic here instead.
     */
    fun updateCombined(activity: Activity, personalManager: FAdsPersonalManager) {
    }

}
