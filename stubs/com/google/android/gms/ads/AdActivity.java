// Stand-in for Google Mobile Ads' AdActivity: the screen a full screen ad shows on. Once on screen it
// plays the ad that asked for it (shown, impression, paid value, reward) and closes.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
    static FullScreenAd showing;

    @Override
    protected void onResume() {
        super.onResume();
        FullScreenAd ad = showing;
        showing = null;
        if (ad != null) {
            ad.play(this);
        } else {
            finish();
        }
    }
}
