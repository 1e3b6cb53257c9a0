// Stand-in for the MibeFen SDK's report of an analyzed ad.
package com.mibefen.sdk.engine.listeners;

import com.mibefen.sdk.engine.adformat.AdFormat;

public interface AdAnalyzedInfo {
    AnalyzedResult getAnalyzedResult();
    AdFormat getAdFormat();
    String getAdNetwork();
    String getCreativeId();

    interface AnalyzedResult {
        String getDescription();
    }
}
