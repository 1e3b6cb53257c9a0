// Stand-in for Smaato's ad request parameters (the Smaato SDK can't be had here).
package com.smaato.sdk.core.repository;

public class AdRequestParams {
    private final String ubUniqueId;

    private AdRequestParams(String ubUniqueId) { this.ubUniqueId = ubUniqueId; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String ubUniqueId;

        public Builder setUBUniqueId(String id) {
            ubUniqueId = id;
            return this;
        }

        public AdRequestParams build() { return new AdRequestParams(ubUniqueId); }
    }
}
