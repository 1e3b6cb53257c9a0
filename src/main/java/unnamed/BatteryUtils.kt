/*
 * Reads the battery temperature from the sticky battery-changed intent, without registering a
 * receiver.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

object BatteryUtils {

    fun getBatteryTemperature(context: Context): Double? {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = context.registerReceiver(null, intentFilter)

        val temperatureRaw = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)

        return if (temperatureRaw != null && temperatureRaw != -1) {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 gives 31.2; a missing
            // intent or value gives null.
            temperatureRaw / 10.0
        } else null
    }
}
