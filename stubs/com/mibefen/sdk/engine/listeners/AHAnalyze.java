// Stand-in for the MibeFen SDK's listener of an ad's analysis.
package com.mibefen.sdk.engine.listeners;

public interface AHAnalyze {
    void onAdAnalyzed(AdAnalyzedInfo info);
    void onAdBlocked(AdIncidentInfo info);
    void onAdIncident(AdIncidentInfo info);
}
