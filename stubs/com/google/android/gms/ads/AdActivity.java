// Stand-in for Google Mobile Ads' AdActivity: the screen a full screen ad shows on; it closes as soon
// as it is on screen.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
