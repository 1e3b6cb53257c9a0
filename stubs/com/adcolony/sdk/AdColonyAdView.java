// Stand-in for AdColony's banner view (the AdColony SDK can't be had here).
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
    AdColonyAdView(Context context) {
        super(context);
    }

    public boolean destroy() {
        return true;
    }
}
