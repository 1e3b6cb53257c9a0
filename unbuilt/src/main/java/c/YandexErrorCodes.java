package c;

import com.yandex.mobile.ads.common.AdRequestError;

public final class YandexErrorCodes {
    // Maps a Yandex request error code to an AdMob error code.
    public static int toErrorCode(AdRequestError yandexError) {
        int code;
        Integer gmsErrorCode = yandexError != null ? yandexError.getCode() : null;

        // Mapping: 2 gives 1, 3 gives 2, 4 gives 3; 1, 5, null and any other code give 0.
        if ((gmsErrorCode == null || gmsErrorCode != 1) && (gmsErrorCode == null || gmsErrorCode != 5)) {
            if (gmsErrorCode != null && gmsErrorCode == 2) {
                code = 1;
            } else if (gmsErrorCode != null && gmsErrorCode == 3) {
                code = 2;
            } else {
                code = (gmsErrorCode != null && gmsErrorCode == 4) ? 3 : 0;
            }
        } else {
            code = 0;
        }
        return code;
    }

    /**
     * Built with Yandex code 2, which toErrorCode turns into 1.
     */
    public static AdRequestError createRequestError(String description) {
        return new AdRequestError(2, description, null);
    }
}
