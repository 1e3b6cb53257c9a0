/*
 * Returns the device year class from YearClass for the activity, or -1 if the lookup throws.
 */
package fmt.deviceperf;

import android.app.Activity;

import com.facebook.device.yearclass.YearClass;

public class DevicePower {
    public static int GetDeviceYear(Activity cur) {
        int y = -1;
        try {
            y = YearClass.get(cur);
        } catch (Exception e) { }
        return y;
    }
}
