/*
 * Keeps consent flags in one singleton implementing FAdsConsent. grantConsent and revokeConsent
 * toggle the granted flag, and the setters record purpose and vendor consent separately.
 */
package com.almedex.applovinmax

internal object FAdsConsentState : FAdsConsent {
	/**
	 * Starts false and has no setter in this object.
	 */
	private var gdprApplies: Boolean = false

	private var consentGranted: Boolean = false
	private var vendorConsent: Boolean = false
	private var purposeConsent: Boolean = false

	override fun isConsentGranted(): Boolean = consentGranted
	override fun setPurposeConsent(consent: Boolean) {
		purposeConsent = consent
	}
	override fun isPurposeConsent(): Boolean = purposeConsent
	override fun setVendorConsent(consent: Boolean) {
		vendorConsent = consent
	}

	override fun revokeConsent() {
		consentGranted = false
	}

	override fun grantConsent() {
		consentGranted = true
	}

	/**
	 * When gdprApplies is false this returns true whatever the other flags hold.
	 */
	@Deprecated("Will be removed in future releases, migration to TCF 2.0")
	override fun hasValidConsent() = if (!gdprApplies) true else consentGranted && !purposeConsent

}
