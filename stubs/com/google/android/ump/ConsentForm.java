// Stand-in for Google's UMP ConsentForm (the consent service can't be had here): showing it records
// the user's choice, the TCF keys from the system properties ump.tcstring and ump.purposes (by
// default a plain string and all eleven purposes consented), then dismisses on a later main-looper
// turn.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            information.tcf.edit()
                    .putString("IABTCF_TCString", System.getProperty("ump.tcstring", "ump-stand-in-tc-string"))
                    .putString("IABTCF_PurposeConsents", System.getProperty("ump.purposes", "11111111111"))
                    .putInt("IABTCF_gdprApplies", 1)
                    .apply();
            information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            listener.onConsentFormDismissed(null);
        });
    }
}
