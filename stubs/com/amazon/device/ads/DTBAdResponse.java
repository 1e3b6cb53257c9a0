// Stand-in for Amazon Publisher Services' bid response: the slot's key-values, and the keywords
// string that a MoPub request carries.
package com.amazon.device.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> renderingMap = new LinkedHashMap<>();
    private final DTBAdSize size;

    /**
     * The key-values are built from the slot and a given price, not from a bid that a server
     * returned.
     */
    DTBAdResponse(DTBAdSize size, String price) {
        this.size = size;
        renderingMap.put("amzn_b", Collections.singletonList(size.getSlotUUID()));
        renderingMap.put("amzn_h", Collections.singletonList(size.width + "x" + size.height));
        renderingMap.put("amznp", Collections.singletonList(price));
    }

    public Map<String, Object> getRenderingMap() { return new LinkedHashMap<>(renderingMap); }

    public Bundle getRenderingBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, List<String>> entry : renderingMap.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue().get(0));
        }
        return bundle;
    }

    public List<DTBAdSize> getDTBAds() { return Collections.singletonList(size); }

    String getPricePoint() { return renderingMap.get("amznp").get(0); }

    public String getPricePoints(DTBAdSize adSize) { return adSize == size ? getPricePoint() : null; }

    public String getMoPubKeywords() {
        StringBuilder keywords = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : renderingMap.entrySet()) {
            keywords.append(entry.getKey()).append(':').append(entry.getValue().get(0)).append(',');
        }
        return keywords.toString();
    }

    Map<String, List<String>> getKvpDictionary() { return renderingMap; }
}
