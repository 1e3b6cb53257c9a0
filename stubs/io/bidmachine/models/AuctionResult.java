// Stand-in for BidMachine's auction result.
package io.bidmachine.models;

/**
 * An interface in BidMachine itself.
 */
public class AuctionResult {
    private final double price;

    public AuctionResult(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "AuctionResult{price=" + price + "}";
    }
}
