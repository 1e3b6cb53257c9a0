// Stand-in for MoPub's PersonalInfoManager (the MoPub SDK can't be had here): the user's consent.
// Whether GDPR applies is the system property "mopub.gdpr" (default false); the privacy policy and
// vendor list links are "mopub.privacy_policy_url" and "mopub.vendor_list_url".
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private ConsentStatus status = ConsentStatus.UNKNOWN;

    public Boolean gdprApplies() {
        return Boolean.parseBoolean(System.getProperty("mopub.gdpr", "false"));
    }

    public boolean shouldAllowLegitimateInterest() {
        return false;
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return status;
    }

    public boolean canCollectPersonalInformation() {
        return !gdprApplies() || status == ConsentStatus.EXPLICIT_YES;
    }

    public void grantConsent() {
        status = ConsentStatus.EXPLICIT_YES;
    }

    public String getPrivacyPolicyUrl() {
        return System.getProperty("mopub.privacy_policy_url", "");
    }

    public String getVendorListUrl() {
        return System.getProperty("mopub.vendor_list_url", "");
    }
}
