// Stand-in for the MoPub adapter of InMobi (the network's adapter can't be had here): named by class
// when the SDK is configured.
package com.mopub.mobileads;

public class InMobiAdapterConfiguration {
}
