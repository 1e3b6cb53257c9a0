// Stand-in for the MibeFen SDK's report of a blocked or suspicious ad.
package com.mibefen.sdk.engine.listeners;

import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.adformat.AdFormat;

public interface AdIncidentInfo {
    Object getView();
    Boolean getShouldLoadNewAd();
    String getUnitId();
    AdFormat getAdFormat();
    AdBlockReason[] getBlockReasons();
    AdBlockReason[] getReportReasons();
    String getAdNetwork();
    String getCreativeId();
}
