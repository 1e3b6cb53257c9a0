// Stand-in for the MoPub adapter of Mintegral (the network's adapter can't be had here): named by class
// when the SDK is configured.
package com.mopub.mobileads;

public class MintegralAdapterConfiguration {
}
