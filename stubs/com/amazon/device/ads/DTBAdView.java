// Stand-in for Amazon Publisher Services' banner view: renders a won bid on a later main-looper turn
// (a bid without a slot fails) and fires its impression once attached.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class DTBAdView extends FrameLayout {
    private final DTBAdBannerListener listener;
    private boolean loaded;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void fetchAd(Map<String, Object> renderingMap) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = renderingMap != null && renderingMap.containsKey("amzn_b");
            if (loaded) {
                listener.onAdLoaded(this);
            } else {
                listener.onAdFailed(this);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            listener.onImpressionFired(this);
        }
    }
}
