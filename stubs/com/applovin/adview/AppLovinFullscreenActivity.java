// Stand-in for the AppLovin SDK's screen for full-screen ads: it closes as soon as it is on screen.
package com.applovin.adview;

import android.app.Activity;

public class AppLovinFullscreenActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
