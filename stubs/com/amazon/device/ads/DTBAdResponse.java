// Stand-in for Amazon Publisher Services' DTBAdResponse (the Amazon SDK can't be had here): the bid
// as key-value pairs, and as the keywords string that a MoPub request carries.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> kvpDictionary = new LinkedHashMap<>();

    DTBAdResponse(DTBAdSize size, String price) {
        kvpDictionary.put("amzn_b", Collections.singletonList(size.slotUUID));
        kvpDictionary.put("amzn_h", Collections.singletonList(size.width + "x" + size.height));
        kvpDictionary.put("amznp", Collections.singletonList(price));
    }

    public String getMoPubKeywords() {
        StringBuilder keywords = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : kvpDictionary.entrySet()) {
            keywords.append(entry.getKey()).append(':').append(entry.getValue().get(0)).append(',');
        }
        return keywords.toString();
    }

    Map<String, List<String>> getKvpDictionary() {
        return kvpDictionary;
    }
}
