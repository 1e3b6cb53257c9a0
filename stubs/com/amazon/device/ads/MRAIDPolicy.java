// Stand-in for Amazon Publisher Services' MRAID policies.
package com.amazon.device.ads;

public enum MRAIDPolicy { NONE, DFP, CUSTOM, MOPUB }
