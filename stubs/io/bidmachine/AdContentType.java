// Stand-in for BidMachine's content types.
package io.bidmachine;

public enum AdContentType { All, Static, Video }
