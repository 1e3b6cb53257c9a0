/*
 * Reads the ad unit id and asset key from a mediation configuration map. Each getter returns ""
 * instead of null when the map is null or empty, or when its key is missing or empty.
 */
package com.almedex.fadskit.sdk.ads.ogury;

import android.text.TextUtils;

import java.util.Map;

class OguryCustomConfigurationParser {

    public static final String LOG_TAG = "OGURY";
    private static final String ASSET_KEY = "asset_key";
    private static final String AD_UNIT_ID = "ad_unit_id";

    public static String getAdUnitId(Map<String, String> configuration) {
        // A missing key already gives null, which TextUtils.isEmpty treats as empty, so this guard
        // mainly avoids the lookup on a null map.
        if (configuration != null && !configuration.isEmpty()) {
            String unitId = configuration.get(AD_UNIT_ID);
            if (!TextUtils.isEmpty(unitId)) {
                return unitId;
            }
        }
        return "";
    }

    public static String getAssetKey(Map<String, String> configuration) {
        if (configuration != null && !configuration.isEmpty()) {
            String mAssetKey = configuration.get(ASSET_KEY);
            if (!TextUtils.isEmpty(mAssetKey)) {
                return mAssetKey;
            }
        }
        return "";
    }
}
