/*
 * Declares queries for ad and revenue counts, a network name per ad format, and response info for
 * a MaxAd.
 */
package core;

import com.almedex.applovinmax.AdFormat;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxNetworkResponseInfo;

public interface AdInfoProvider {
    int getAdCount();

    String getNetworkName(AdFormat adFormat);

    int getRevenueCount();

    MaxNetworkResponseInfo getNetworkResponseInfo(MaxAd networkResponse);
}
