/*
 * Converts a Yandex SDK request error into an AdMob AdError, taking the code from YandexErrorCodes
 * and keeping the SDK's description.
 */
package c;

import com.google.android.gms.ads.AdError;
import com.yandex.mobile.ads.common.AdRequestError;

public final class YandexErrorConverter {
    public final AdError toAdError(AdRequestError yandexError) {
        AdError error = null;

        if (yandexError != null) {
            int code = YandexErrorCodes.toErrorCode(yandexError);
            error = new AdError(code, yandexError.getDescription(), "com.yandex.mobile.ads");
        } else {
            // A null input still yields an error, with code 1 and a generic message, so this
            // method never returns null.
            error = new AdError(1, "Failed to load ad", "com.yandex.mobile.ads", null);
        }
        return error;
    }

}
