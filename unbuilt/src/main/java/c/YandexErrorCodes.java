/*
 * Translates a Yandex ads SDK request error into an AdMob AdRequest error code, and builds request
 * errors that carry code 2.
 */
package c;

import com.google.android.gms.ads.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public final class YandexErrorCodes {
    // Maps a Yandex request error code to an AdMob error code.
    public static int toErrorCode(AdRequestError yandexError) {
        int code;
        Integer yandexCode = yandexError != null ? yandexError.getCode() : null;

        // Codes 1 and 5 map to internal error, as do null and any unlisted code. Only 2, 3 and 4
        // get specific codes, for example 3 yields ERROR_CODE_NETWORK_ERROR.
        if ((yandexCode == null || yandexCode != 1) && (yandexCode == null || yandexCode != 5)) {
            if (yandexCode != null && yandexCode == 2) {
                code = AdRequest.ERROR_CODE_INVALID_REQUEST;
            } else if (yandexCode != null && yandexCode == 3) {
                code = AdRequest.ERROR_CODE_NETWORK_ERROR;
            } else {
                code = (yandexCode != null && yandexCode == 4) ? AdRequest.ERROR_CODE_NO_FILL : AdRequest.ERROR_CODE_INTERNAL_ERROR;
            }
        } else {
            code = AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }
        return code;
    }

    /**
     * Code 2 makes toErrorCode map this error to ERROR_CODE_INVALID_REQUEST.
     */
    public static AdRequestError createRequestError(String description) {
        return new AdRequestError(2, description, null);
    }
}
