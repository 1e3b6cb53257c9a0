/*
 * Contract for building an ad request from a config, main bid floor and identifiers, and for
 * handling the ad that a request produces.
 */
package com.lanbezo.applovinmax;

import com.applovin.mediation.MaxAd;

import config.FAdsAdConfig;

public interface FAdsRequestFactory {
    FAdsAdRequest createRequest(
            FAdsApplovinMaxListener reporter, FAdsAdConfig adsConfig,
            double mainBidFloor,
            String persistenceId, String stringId
    );

    void handleAd(MaxAd createdAd, FAdsApplovinMaxListener reporter,
                  FAdsAdType
                          adType,
                  double mainBidFloor);
}
