// Stand-in for Amazon Publisher Services' bid response: the slot's key-values, and the keywords
// string that a MoPub request carries.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> renderingMap = new LinkedHashMap<>();

    DTBAdResponse(DTBAdSize size, String price) {
        renderingMap.put("amzn_b", Collections.singletonList(size.getSlotUUID()));
        renderingMap.put("amzn_h", Collections.singletonList(size.width + "x" + size.height));
        renderingMap.put("amznp", Collections.singletonList(price));
    }

    public Map<String, List<String>> getRenderingMap() { return renderingMap; }

    public String getMoPubKeywords() {
        StringBuilder keywords = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : renderingMap.entrySet()) {
            keywords.append(entry.getKey()).append(':').append(entry.getValue().get(0)).append(',');
        }
        return keywords.toString();
    }

    Map<String, List<String>> getKvpDictionary() { return renderingMap; }
}
