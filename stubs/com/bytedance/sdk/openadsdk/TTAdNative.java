// Stand-in for Pangle's ad loader (the Pangle SDK can't be had here): a load answers on a later
// main-looper turn with one ad, and fails while the SDK is not initialized or without a code id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    private interface ErrorListener {
        void onError(int code, String message);
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        load(adSlot, listener::onError, () -> {
            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
            listener.onFullScreenVideoCached();
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        load(adSlot, listener::onError, () -> {
            listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            listener.onRewardVideoCached();
        });
    }

    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        load(adSlot, listener::onError,
                () -> listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, adSlot))));
    }

    /**
     * No request leaves the device: a later main-looper turn decides from the init flag and code
     * id alone, where Pangle fetches the ad over the network.
     */
    private static void load(AdSlot adSlot, ErrorListener onError, Runnable onLoad) {
        MAIN.post(() -> {
            if (!TTAdSdk.isInitSuccess()) {
                onError.onError(-1, "sdk is not initialized");
            } else if (TextUtils.isEmpty(adSlot.getCodeId())) {
                onError.onError(40004, "code id is empty");
            } else {
                onLoad.run();
            }
        });
    }
}
