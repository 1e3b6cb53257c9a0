// Stand-in for the Prebid SDK's BannerBaseAdUnit (the Prebid SDK can't be had here): demand answers
// as an ad unit's does (see AdUnit), with the banner's size.
package com.almedex.prebidsdk;

import java.util.List;
import java.util.Map;

public class BannerBaseAdUnit extends AdUnit {
    final int width;
    final int height;
    Parameters parameters;

    BannerBaseAdUnit(String configId, int width, int height) {
        super(configId);
        this.width = width;
        this.height = height;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void fetchDemand(final Map<String, String> keywords, Object account, boolean isTest, final OnCompleteListener listener) {
        answer(keywords, listener);
    }

    @Override
    void putSize(Map<String, String> keywords) {
        keywords.put("hb_size", width + "x" + height);
    }

    public static class Parameters {
        List<Signals.Api> api;

        public void setApi(List<Signals.Api> api) {
            this.api = api;
        }
    }
}
