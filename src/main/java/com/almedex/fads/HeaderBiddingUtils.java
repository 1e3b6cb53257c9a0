/*
 * Helpers that move targeting key/value pairs between maps and comma-separated "key:value"
 * strings. They read the winning bidder and build the keyword string for the ad request within the
 * length cap from HeaderBiddingValues.
 */
package com.almedex.fads;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

final class HeaderBiddingUtils {
    private HeaderBiddingUtils() {
    }

    /**
     * Acts only when the string contains "hb_bidder". Example: "hb_bidder:appnexus,hb_price:0.5"
     * puts bidder=appnexus into customTargeting, parsed through stringToHashMap, so spaces are
     * trimmed.
     */
    public static void setUpBidderWinValue(String bundleCustomTargeting, HashMap<String, String> customTargeting) {
        if (!TextUtils.isEmpty(bundleCustomTargeting)) {
            if (bundleCustomTargeting != null && bundleCustomTargeting.contains("hb_bidder")) {
                String winSupplyId = HeaderBiddingConfigMapper.stringToHashMap(bundleCustomTargeting).get("hb_bidder");

                if (!TextUtils.isEmpty(winSupplyId)) {
                    customTargeting.put("bidder", winSupplyId);
                }

            } else {
                FAdsUtils.writeLogs("setUpBidderWinValue cannot find hb_bidder: " + bundleCustomTargeting);
            }
        }
    }

    /**
     * Returns null when the map is null, the key is absent, or the key maps to null.
     */
    public static String getHbBidderValue(HashMap<String, String> customKeywordsMap, String key) {
        String returnValue = null;
        if (customKeywordsMap != null && customKeywordsMap.containsKey(key)
                ) {
            returnValue = customKeywordsMap.get(key);
        }
        return returnValue;
    }

    /**
     * Формируем ключи для обновления моПаб таргетинга
     */
    public synchronized static String handleMoPubKeywordsUpdate(Map<String, String> bundle) {
        String resultStr = null;
        try {
            if ((bundle != null) && !bundle.keySet().isEmpty()) {
                HashMap<String, String> customKeywordsMap = new HashMap<>();
                for (String key : bundle.keySet()) {
                    customKeywordsMap.put(key, bundle.get(key));
                }

                StringBuilder customKeywordsStr = new StringBuilder();
                for (String key : customKeywordsMap.keySet()) {
                    customKeywordsStr.append(key);
                    customKeywordsStr.append(":");
                    customKeywordsStr.append(customKeywordsMap.get(key));
                    customKeywordsStr.append(",");
                }

                resultStr = customKeywordsStr.toString();

                FAdsUtils.writeLogs(HeaderBiddingValues.TAG + "try to handleMoPubKeywordsUpdate: \n" + resultStr);

                //Убедимся что строка поиска не будет больше чем ограничение в 4000 символов
                if ((resultStr != null) && (resultStr.length() > HeaderBiddingValues.QUERY_STRING_LIMIT)) {
                    resultStr = null;
                    FAdsUtils.writeLogs(HeaderBiddingValues.TAG + "error QUERY_STRING_LIMIT: \n" + customKeywordsStr.length());
                }

            }
        } catch (Exception exception) {
            FAdsUtils.writeLogs(HeaderBiddingValues.TAG + "error handleMoPubKeywordsUpdate" + exception.getLocalizedMessage());
        }
        return resultStr;
    }

    /**
     * Копируем значения таргетинга из бандла в карту
     */
    public synchronized static void setUpBundleCustomTargetingValues(Map<String, String> bundle, HashMap<String, String> customKeywordsMap) {
        try {
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    customKeywordsMap.put(key, bundle.get(key));
                }
            }
        } catch (Exception exception) {
            FAdsUtils.writeLogs("HeaderBidding: error setUpBundleCustomTargetingValues : " + exception.getMessage());
        }
    }
}
