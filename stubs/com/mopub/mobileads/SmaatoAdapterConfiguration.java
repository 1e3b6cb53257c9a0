// Stand-in for the MoPub adapter of Smaato (the network's adapter can't be had here): named by class
// when the SDK is configured.
package com.mopub.mobileads;

public class SmaatoAdapterConfiguration {
}
