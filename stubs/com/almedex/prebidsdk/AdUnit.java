// Stand-in for the Prebid SDK's ad unit (the Prebid SDK can't be had here): demand answers on a
// later main-looper turn with the winning bid's targeting keys (an empty config id fails). The
// bidder, the price and the winner's ad params are the system properties "prebid.bidder" (default
// "prebid"), "prebid.price" (default "0.00") and "prebid.adid" (a JSON object, none by default).
package com.almedex.prebidsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

public abstract class AdUnit {
    final String configId;

    AdUnit(String configId) {
        this.configId = configId;
    }

    public void fetchDemand(Map<String, String> keywords, JSONObject data, OnCompleteListener listener) {
        answer(keywords, listener);
    }

    void answer(final Map<String, String> keywords, final OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(configId)) {
                listener.onComplete(ResultCode.INVALID_CONFIG_ID);
                return;
            }
            String price = System.getProperty("prebid.price", "0.00");
            keywords.put("hb_bidder", System.getProperty("prebid.bidder", "prebid"));
            keywords.put("hb_pb", price);
            keywords.put("hb_price", price);
            if (System.getProperty("prebid.adid") != null) {
                keywords.put("adid", System.getProperty("prebid.adid"));
            }
            putSize(keywords);
            listener.onComplete(ResultCode.SUCCESS);
        });
    }

    void putSize(Map<String, String> keywords) {
    }
}
