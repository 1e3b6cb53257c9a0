package c;

import com.yandex.mobile.ads.common.AdRequestError;

public final class YandexErrorCodes {
    // Maps a Yandex request error code to an AdMob error code.
    public static int toErrorCode(AdRequestError yandexError) {
        int code;
        Integer yandexCode = yandexError != null ? yandexError.getCode() : null;

        // Mapping: 2 gives 1, 3 gives 2, 4 gives 3; 1, 5, null and any other code give 0.
        if ((yandexCode == null || yandexCode != 1) && (yandexCode == null || yandexCode != 5)) {
            if (yandexCode != null && yandexCode == 2) {
                code = 1;
            } else if (yandexCode != null && yandexCode == 3) {
                code = 2;
            } else {
                code = (yandexCode != null && yandexCode == 4) ? 3 : 0;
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
