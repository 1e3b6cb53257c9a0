// Stand-in for Fyber's impression data (the Fyber SDK can't be had here): the creative id is system
// property "fyber.creativeId".
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    public String getCreativeId() { return System.getProperty("fyber.creativeId"); }
}
