// Stand-in for Vungle's banner view (the Vungle SDK can't be had here): reports start and viewed
// once attached.
package com.vungle.warren;

import android.content.Context;
import android.widget.RelativeLayout;

public class VungleBanner extends RelativeLayout {
    private final String placementId;
    private PlayAdCallback callback;

    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (callback != null) {
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
        }
    }

    public void destroyAd() {
        callback = null;
    }
}
