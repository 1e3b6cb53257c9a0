/*
 * Constants for TCF string change events: the key for the flag that enables them, a log tag
 * prefix, the event type and the field name.
 */
package com.almedex.fadscontroler.tcfconsent.core

const val KEY_TCF_IS_NEED_SEND_TCF_DATA = "isEventTcfStringEnabled"
const val KEY_TAG = "FAdsTCFEventsStatusTracker: "

const val KEY_TCF_TYPE = "tcf_string_changed"
const val KEY_TCF_PART = "tcf_string"
