// Stand-in for Moloco's privacy settings (com.moloco.sdk.publisher.privacy.MolocoPrivacy): keeps the last settings.
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    class PrivacySettings(val isUserConsent: Boolean? = null, val isDoNotSell: Boolean? = null)

    private var privacy: PrivacySettings? = null

    @JvmStatic
    fun setPrivacy(settings: PrivacySettings) {
        privacy = settings
    }
}
