// Stand-in for Amazon Publisher Services' bid response: the slot's key-values.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> renderingMap;

    public DTBAdResponse(String slotUuid) { renderingMap = Collections.singletonMap("amzn_b", Collections.singletonList(slotUuid)); }
    public Map<String, List<String>> getRenderingMap() { return renderingMap; }
}
