/*
 * Picks an ad unit ID from the JSON block that FadsProxyMapper returns for a config model and ad
 * type, and falls back to PROTECTION_AD_UNIT when nothing usable is found. Blocks split by device
 * use the tablet or phone sub-object and take the first ad unit key present there. Blocks without
 * that split are read for mopubAdUnit. Failures, including JSON exceptions from the helpers, are
 * logged and return the fallback instead of being thrown.
 */
package com.almedex.fadscontroler;

import org.json.JSONException;
import org.json.JSONObject;

class FadsProxyAdUnitExtractors {

    private static final String PROTECTION_AD_UNIT = "YOUR_AD_UNIT_ID";

    static String extractAdUnitForFadsKitCMP(boolean isTabletDevice, String adType, String configModel) {
        String adUnit = PROTECTION_AD_UNIT;
        try {
            JSONObject baseConfig = FadsProxyMapper.getBaseConfigBlock(configModel, adType);
            String extractedAdUnit = null;
            if (baseConfig != null) {
                // Either key selects the device split, so if only phone exists and a tablet is
                // asked for, getJSONObject throws and the catch below returns the fallback.
                if (baseConfig.has("tablet") || baseConfig.has("phone")) {
                    JSONObject deviceTypeConfig;
                    if (isTabletDevice) {
                        deviceTypeConfig = baseConfig.getJSONObject("tablet");
                    } else {
                        deviceTypeConfig = baseConfig.getJSONObject("phone");
                    }
                    extractedAdUnit = extractAvailableAdUnit(deviceTypeConfig);
                } else {
                    extractedAdUnit = extractAvailableMoPubAdUnit(baseConfig);
                }
            } else {
                System.out.println("Proxy_android, extractAdUnitForFadsKitCMP error params null");
            }

            // An empty string counts as missing, so an empty key value still yields the fallback.
            if (extractedAdUnit != null && !extractedAdUnit.isEmpty()) {
                adUnit = extractedAdUnit;
            } else {
                System.out.println("Proxy_android extractAdUnitForFadsKitCMP adUnit error  " + extractedAdUnit);
            }
        } catch (Exception exc) {
            System.out.println("Proxy_android extractAdUnitForFadsKitCMP error  " + exc.getLocalizedMessage());
        }
        return adUnit;
    }


    private static String extractAvailableAdUnit(JSONObject deviceTypeBlock) throws JSONException {

        String adUnit = null;

        if (deviceTypeBlock != null) {
            // Keys are tried in a fixed order whatever the adType: a block with both
            // interstitial_adunit and rewarded_adunit returns the interstitial one.
            if (deviceTypeBlock.has("banner_adunit")) {
                adUnit = deviceTypeBlock.getString("banner_adunit");
            } else if (deviceTypeBlock.has("interstitial_adunit")) {
                adUnit = deviceTypeBlock.getString("interstitial_adunit");
            } else if (deviceTypeBlock.has("rewarded_adunit")) {
                adUnit = deviceTypeBlock.getString("rewarded_adunit");
            } else {
                System.out.println("Proxy_android, extractAdUnit not found");
            }
        }

        return adUnit;
    }

    private static String extractAvailableMoPubAdUnit(JSONObject deviceTypeBlock) throws JSONException {

        String adUnit = null;

        if (deviceTypeBlock != null) {
            if (deviceTypeBlock.has("mopubAdUnit")) {
                adUnit = deviceTypeBlock.getString("mopubAdUnit");
            } else {
                System.out.println("Proxy_android, extractAdUnit not found");
            }
        }

        return adUnit;
    }

}
