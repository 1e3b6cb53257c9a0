/*
 * JSON keys written by createEventJsonData for the event object and for each entry of its
 * parameter array.
 */
@file:JvmName("FAdsProxyUnityPluginMapperKt")

package com.almedex.fadscontroler

const val EVENT_NAME_EVENT_DATA = "eventName"
const val LEVEL_EVENT_DATA = "level"
const val PARAMS_EVENT_DATA = "parameters"
const val DOUBLE_VALUE_EVENT_DATA = "doubleValue"
const val LONG_VALUE_EVENT_DATA = "longValue"
const val STRING_VALUE_EVENT_DATA = "stringValue"
const val TYPED_PARAMS_NAME_EVENT_DATA = "name"
const val TYPED_PARAMS_TYPE_EVENT_DATA = "type"
