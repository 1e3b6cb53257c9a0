/*
 * Runs a Prebid demand fetch for a banner ad unit on each load call and hands the resulting
 * header-bidding string to the caller's callback. State is static and shared across calls: a
 * loading flag, the keywords of the last completed fetch and the newest callback slot. On
 * completion the fetched keywords replace the shared map, HeaderBiddingUtils turns them into the
 * bid string and the load's callback receives it unless resetLoading has emptied the slot.
 */
package com.almedex.fads;

import com.almedex.prebidsdk.BannerAdUnit;
import com.almedex.prebidsdk.BannerBaseAdUnit;
import com.almedex.prebidsdk.OnCompleteListener;
import com.almedex.prebidsdk.ResultCode;
import com.almedex.prebidsdk.Signals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Апи для Prebid.org
 */

final class PrebidNetwork {

    @SuppressWarnings("WeakerAccess")
    protected PrebidNetwork() {}

    /**
     * Replaced wholesale on each completion and handed out by reference through
     * getBundleCustomTargeting.
     */
    private static final Map<String, String> keywordsMap = new HashMap<>();

    /**
     * Set at fetch start and cleared on completion or exception; overlapping loads share it, so
     * the first completion clears it while another fetch may still be running.
     */
    private static final AtomicBoolean isPrebidBannerLoading = new AtomicBoolean(false);

    /**
     * Callback of the newest load. Each fetch's completion goes to its own load's callback,
     * and resetLoading clears this slot so that pending completions deliver nothing.
     */
    private static FunctionBiddingCallback globalFunctionCallback = null;

    public static boolean getIsPrebidBannerLoading() {
        return isPrebidBannerLoading.get();
    }

    public static Map<String, String> getBundleCustomTargeting() {
        return keywordsMap;
    }

    public static void load(String adId, int heightDp, int widthDp, FunctionBiddingCallback callback) {

        globalFunctionCallback = callback;
        final FunctionBiddingCallback loadCallback = callback;

        BannerAdUnit adUnit = new BannerAdUnit(adId, heightDp, widthDp);
        BannerBaseAdUnit.Parameters parameters = new BannerBaseAdUnit.Parameters();
        // Declares the creative APIs the ad unit supports in its request.
        parameters.setApi(Arrays.asList(Signals.Api.VPAID_1, Signals.Api.VPAID_2, Signals.Api.MRAID_1, Signals.Api.ORMMA, Signals.Api.MRAID_2, Signals.Api.MRAID_3, Signals.Api.OMID_1));
        adUnit.setParameters(parameters);

        // Local map shadows the static keywordsMap. The static one returned by
        // getBundleCustomTargeting is filled from it on completion.
        final Map<String, String> keywordsMap = new HashMap<>();

        isPrebidBannerLoading.set(true);
        adUnit.fetchDemand(keywordsMap, null, false, new OnCompleteListener() {
            public void onComplete(ResultCode resultCode) {
                try {
                    FAdsUtils.writeLogs("HeaderBidding: createBannerBid ResultCode: " + resultCode + "\n " + keywordsMap.toString());
                    isPrebidBannerLoading.set(false);
                    PrebidNetwork.keywordsMap.clear();
                    PrebidNetwork.keywordsMap.putAll(keywordsMap);
                    String hbString = HeaderBiddingUtils.handleMoPubKeywordsUpdate(keywordsMap);
                    if (globalFunctionCallback != null) loadCallback.invoke(hbString);
                } catch (Exception e) {
                    // On an exception the flag is still cleared, but the callback is not invoked,
                    // so the caller receives no bid string.
                    isPrebidBannerLoading.set(false);
                    FAdsUtils.writeLogs("HeaderBidding: error PublisherAdRequest : "
                            + resultCode + "\n " + e.getMessage());
                }
            }
        });
    }

    public static void resetLoading() {
        globalFunctionCallback = null;
    }
}
