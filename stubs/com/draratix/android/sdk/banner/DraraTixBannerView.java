// Stand-in for the DraraTix ad SDK's banner view (the network's SDK can't be had here): a plain view of
// the banner's size; a load reports loaded on a later main-looper turn (an empty placement name has no
// fill); a click reports clicked, then left the application.
package com.draratix.android.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.draratix.android.sdk.core.DraraTixErrors;

public class DraraTixBannerView extends FrameLayout {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String placementName;
    private DraraTixBannerListener listener;

    public DraraTixBannerView(Context context, String placementName, DraraTixBannerSize size) {
        super(context);
        this.placementName = placementName;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new FrameLayout.LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(this);
                listener.onAdLeftApplication(this);
            }
        });
    }

    public void setListener(DraraTixBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            if (placementName.isEmpty()) {
                listener.onAdFailedToLoad(this, DraraTixErrors.NO_FILL);
            } else {
                listener.onAdLoaded(this);
            }
        });
    }

    public void destroy() {
        listener = null;
        setVisibility(View.GONE);
    }
}
