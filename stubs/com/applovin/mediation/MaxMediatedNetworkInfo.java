// Stand-in for AppLovin MAX's mediated network info (com.applovin.mediation.MaxMediatedNetworkInfo).
package com.applovin.mediation;

public interface MaxMediatedNetworkInfo {
    String getName();
    String getAdapterClassName();
}
