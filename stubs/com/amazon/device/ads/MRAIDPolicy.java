// Stand-in for Amazon Publisher Services' MRAIDPolicy (the Amazon SDK can't be had here).
package com.amazon.device.ads;

public enum MRAIDPolicy {
    MOPUB
}
