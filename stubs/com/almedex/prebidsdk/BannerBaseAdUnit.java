// Stand-in for the Prebid SDK's BannerBaseAdUnit (the Prebid SDK can't be had here): an ad unit
// whose demand answers on a later main-looper turn with the winning bid's targeting keys (an empty
// config id fails). The bidder and price are the system properties "prebid.bidder" (default
// "prebid") and "prebid.price" (default "0.00").
package com.almedex.prebidsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class BannerBaseAdUnit {
    final String configId;
    final int width;
    final int height;
    Parameters parameters;

    BannerBaseAdUnit(String configId, int width, int height) {
        this.configId = configId;
        this.width = width;
        this.height = height;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void fetchDemand(final Map<String, String> keywords, Object account, boolean isTest, final OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(configId)) {
                    listener.onComplete(ResultCode.INVALID_CONFIG_ID);
                    return;
                }
                keywords.put("hb_bidder", System.getProperty("prebid.bidder", "prebid"));
                keywords.put("hb_pb", System.getProperty("prebid.price", "0.00"));
                keywords.put("hb_size", width + "x" + height);
                listener.onComplete(ResultCode.SUCCESS);
            }
        });
    }

    public static class Parameters {
        List<Signals.Api> api;

        public void setApi(List<Signals.Api> api) {
            this.api = api;
        }
    }
}
