// Stand-in for OneTrust's headless SDK OTSdkParams (the consent service can't be had here): the
// country and region the user is placed in.
package com.onetrust.otpublishers.headless.Public.DataModel;

public class OTSdkParams {
    final String countryCode;
    final String regionCode;

    private OTSdkParams(String countryCode, String regionCode) {
        this.countryCode = countryCode;
        this.regionCode = regionCode;
    }

    public String getOTCountryCode() {
        return countryCode;
    }

    public static class SdkParamsBuilder {
        private String countryCode = "";
        private String regionCode = "";

        public static SdkParamsBuilder newInstance() {
            return new SdkParamsBuilder();
        }

        public SdkParamsBuilder setOTCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public SdkParamsBuilder setOTRegionCode(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public OTSdkParams build() {
            return new OTSdkParams(countryCode, regionCode);
        }
    }
}
