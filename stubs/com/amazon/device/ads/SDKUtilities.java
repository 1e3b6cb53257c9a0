// Stand-in for Amazon Publisher Services' SDKUtilities: a response's price point.
package com.amazon.device.ads;

public class SDKUtilities {
    public static String getPricePoint(DTBAdResponse response) {
        return response.getPricePoint();
    }
}
