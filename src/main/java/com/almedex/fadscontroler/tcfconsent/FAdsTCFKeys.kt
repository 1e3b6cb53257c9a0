package com.almedex.fadscontroler.tcfconsent

/**
 * Key IABTCF_PublisherConsent and its known values.
 * IABTCF_PublisherConsent = 0 - custom choices.
 * IABTCF_PublisherConsent = 1 - "I Understand/Accept All" choice.
 */
const val KEY_FADS_IABTCF_PUBLISHER_CONSENT = "IABTCF_PublisherConsent"
/**
 * Stored values are compared with these two; any other integer matches neither.
 */
const val KEY_FADS_IABTCF_PUBLISHER_CONSENT_CUSTOM_CHOICES = 0
const val KEY_FADS_IABTCF_PUBLISHER_CONSENT_I_UNDERSTAND_OR_ACCEPT_ALL = 1
