/*
 * Holds mutable ad settings, each defaulting to an empty string or false.
 */
package com.almedex.applovinmax

internal class FAdsSettings {

	var userId: String = ""
		/**
		 * Only this setter is synchronized; its getter and the other fields are not.
		 */
		@Synchronized set
	var appId: String = ""
	var placement: String = ""
	var additionalKey: String = ""
	var consentGiven: Boolean = false
	var debugMode: Boolean = false
}
