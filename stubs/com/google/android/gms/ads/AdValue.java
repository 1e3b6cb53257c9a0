// Stand-in for Google Mobile Ads' AdValue; a shown ad's value is system property gma.revenue.micros
// (default 10000 micros, USD, estimated).
package com.google.android.gms.ads;

public class AdValue {
    public interface PrecisionType {
        int UNKNOWN = 0;
        int ESTIMATED = 1;
        int PUBLISHER_PROVIDED = 2;
        int PRECISE = 3;
    }

    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    static AdValue paid() {
        // Real ads report the value the network gives, but here every paid event gets this one
        // amount, which is read at each call.
        return new AdValue(PrecisionType.ESTIMATED, "USD", Long.getLong("gma.revenue.micros", 10000L));
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
