// Stand-in for Google's User Messaging Platform SDK (the consent service can't be had here): the
// consent information of this app, and its consent form.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.of(context);
    }

    /** Loads the form on a later main-looper turn; there is none when consent is not required. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        ConsentInformation information = getConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (information.isConsentFormAvailable()) {
                success.onConsentFormLoadSuccess(new ConsentForm(information));
            } else {
                failure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION, "No available form can be built."));
            }
        });
    }
}
