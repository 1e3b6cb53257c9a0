// Stand-in for OneTrust's headless SDK OTEventListener (the consent service can't be had here): what
// the SDK's own screens report.
package com.onetrust.otpublishers.headless.Public;

import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;

public interface OTEventListener {
    void allSDKViewsDismissed(String interactionType);

    void onBannerClickedAcceptAll();

    void onBannerClickedRejectAll();

    void onHideBanner();

    void onHidePreferenceCenter();

    void onHideVendorList();

    void onPreferenceCenterAcceptAll();

    void onPreferenceCenterConfirmChoices();

    void onPreferenceCenterPurposeConsentChanged(String purposeId, int status);

    void onPreferenceCenterPurposeLegitimateInterestChanged(String purposeId, int status);

    void onPreferenceCenterRejectAll();

    void onShowBanner(OTUIDisplayReason reason);

    void onShowPreferenceCenter(OTUIDisplayReason reason);

    void onShowVendorList();

    void onVendorConfirmChoices();

    void onVendorListVendorConsentChanged(String vendorId, int status);

    void onVendorListVendorLegitimateInterestChanged(String vendorId, int status);
}
