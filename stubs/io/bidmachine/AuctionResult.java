// Stand-in for BidMachine's auction result: price from the request's highest floor, network name from system property bidmachine.network.
package io.bidmachine;

public class AuctionResult {
    private final double price;

    public AuctionResult(double price) { this.price = price; }
    public double getPrice() { return price; }
    public String getCreativeId() { return "bm-" + Double.toString(price); }
    public String getNetworkKey() { return System.getProperty("bidmachine.network", "bidmachine"); }
}
