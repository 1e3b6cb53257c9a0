/*
 * Loads one banner ad for a slot and keeps its outcome in the loaded, loading, uiData and
 * requestBean state inherited from AdLoader. load() marks the loader busy and hands a new request
 * to a BannerAdRequester. The success or failure callback then rewrites all four state values and
 * notifies the banner listener, if one was given. reset() returns the state to the unloaded form,
 * so a later load() starts fresh.
 */
package com.dravavo.core;

import android.content.Context;

import com.dravavo.api.AlxBannerView;
import com.dravavo.api.AlxBannerViewAdListener;
import com.dravavo.entity.AlxBannerUIData;
import com.dravavo.net.lib.AlxRequestBean;

public class BannerAdLoader extends AdLoader<AlxBannerUIData, Context> {

    public String adSlotId;
    public Context context;
    public AlxBannerView.DravaVoParam adParam;
    public AlxBannerViewAdListener listener;

    public BannerAdLoader(Context context, String adSlotId, AlxBannerView.DravaVoParam adParam, AlxBannerViewAdListener listener) {
        this.context = context;
        this.adSlotId = adSlotId;
        this.adParam = adParam;
        this.listener = listener;
    }


    /**
     * Only the load state is cleared; slot id, context, parameters and listener stay, so the same
     * loader can call load() again.
     */
    public void reset() {
        loaded = false;
        loading = false;
        uiData = null;
        requestBean = null;
    }

    public AlxRequestBean getRequest() {
        return requestBean;
    }

    public AlxBannerUIData getAdData() {
        return uiData;
    }

    /**
     * loading is raised before the request goes out and is lowered only inside one of the two
     * callbacks.
     */
    public void load() {
        loading = true;
        AlxRequestBean request = new AlxRequestBean(adSlotId, 1);
        new BannerAdRequester().requestAd(context, request, new AdRequestCallback<AlxBannerUIData>() {
            @Override
            public void onSuccess(AlxRequestBean request, AlxBannerUIData adData) {
                // State is written before the listener runs, so a listener that calls getAdData()
                // or getRequest() from onAdLoaded sees the new ad.
                BannerAdLoader.this.loaded = true;
                BannerAdLoader.this.loading = false;
                BannerAdLoader.this.uiData = adData;
                BannerAdLoader.this.requestBean = request;
                if (getListener(BannerAdLoader.this) != null) {
                    getListener(BannerAdLoader.this).onAdLoaded();
                }
            }

            @Override
            public void onFailure(AlxRequestBean request, int errorCode, String message) {
                // On failure all state is cleared, so getAdData() and getRequest() return null
                // afterwards.
                BannerAdLoader.this.loaded = false;
                BannerAdLoader.this.loading = false;
                BannerAdLoader.this.uiData = null;
                BannerAdLoader.this.requestBean = null;
                if (getListener(BannerAdLoader.this) != null) {
                    getListener(BannerAdLoader.this).onAdError(errorCode, message);
                }
            }
        });
    }

    /**
     * Returns null when the loader was built without a listener, which is why both callbacks check
     * the result before calling it.
     */
    public static AlxBannerViewAdListener getListener(BannerAdLoader bannerAdLoader) {
        return bannerAdLoader.listener;
    }
}
