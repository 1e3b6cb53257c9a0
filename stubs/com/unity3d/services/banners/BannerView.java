// Stand-in for Unity Ads' banner view: a load answers on a later main-looper turn (an empty
// placement id fails).
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerClick(BannerView bannerView);

        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        // No ad is requested here: Unity Ads fetches one from its servers, while this stub fails
        // only on an empty placement id.
        handler.post(() -> {
            if (listener == null) return;
            if (TextUtils.isEmpty(placementId)) {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("NO_FILL", "Placement id is empty"));
            } else {
                listener.onBannerLoaded(this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
