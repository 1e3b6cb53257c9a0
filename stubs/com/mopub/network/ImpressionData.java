// Stand-in for MoPub's ImpressionData (the MoPub SDK can't be had here): the ad unit and the
// publisher revenue of one impression.
package com.mopub.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionData {
    private final String adUnitId;
    private final Double publisherRevenue;

    ImpressionData(String adUnitId, Double publisherRevenue) {
        this.adUnitId = adUnitId;
        this.publisherRevenue = publisherRevenue;
    }

    public Double getPublisherRevenue() {
        return publisherRevenue;
    }

    public String getAdGroupName() {
        return null;
    }

    public JSONObject getJsonRepresentation() {
        JSONObject json = new JSONObject();
        try {
            json.put("adunit_id", adUnitId);
            json.put("publisher_revenue", publisherRevenue);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
