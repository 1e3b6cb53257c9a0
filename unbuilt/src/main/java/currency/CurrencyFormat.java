package currency;

/**
 * Currency format
 */
public interface CurrencyFormat {
    /**
     * Converts a value to text.
     */
    String formatValue(double value, com.lanbezo.applovinmax.FAdsAd ad);

    /**
     * Converts text back to a value.
     */
    double parseValue(String value, com.lanbezo.applovinmax.FAdsAd ad);
}
