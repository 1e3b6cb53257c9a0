/*
 * Collects the analytics log message templates as enum constants, each carrying its text. Most
 * texts are format patterns whose %s slots are filled in order, and many end with a newline. A few
 * have no slots and act as bare prefixes that a value is appended to.
 */
package com.almedex.fadskit.sdk.analytics

enum class AnalyticsMessages(val text: String) {
    ANALYTICS_UPDATED_RECORD_IN_DB("ANALYTICS_UPDATED_RECORD_IN_DB %s %s \n"),
    ANALYTICS_UPDATED_STATUS_FOR_BLOCKED("ANALYTICS_UPDATED_STATUS_FOR_BLOCKED size of models: %s\n"),
    ANALYTICS_SAVE_RECORD_IN_DB_ERROR("ANALYTICS_SAVE_RECORD_IN_DB_ERROR %s"),
    ANALYTICS_CHECK_IS_NEED_SELECT_RECORDS("ANALYTICS_CHECK_IS_NEED_SELECT_RECORDS_FOR_SENT %s\n"),
    ANALYTICS_INSERT_RECORD_IN_DB("ANALYTICS_INSERT_RECORD_IN_DB %s"),
    ANALYTICS_INSERT_RECORD_ERROR("ANALYTICS_INSERT_RECORD_IN_DB_ERROR_FREE_SPACE %s"),
    /**
     * Two slots: the limit comes first and the selected size second.
     */
    ANALYTICS_SELECTED_RECORDS_FOR_SEND_DB("ANALYTICS_SELECTED_RECORDS_FOR_SEND_DB statLimitCount: %s size: %s \n"),
    /**
     * Seven slots, with the fifth labelled oid, so arguments must be passed in exactly this order.
     */
    ANALYTICS_UPDATE_FIELDS_DB("ANALYTICS update Fields Sum And Count %s %s %s %s oid: %s %s %s \n"),
    /**
     * No placeholder here, so the value is appended after the text rather than formatted into it.
     */
    ANALYTICS_FIELDS_SUM("sum: "),
    ANALYTICS_FIELDS_SUM_RESULT("ANALYTICS_FIELDS_SUM_RESULT type: %s, sum_result: %s, model: %s \n"),
    ANALYTICS_FIELDS_EVENT_TYPE("ANALYTICS event type: "),
    ANALYTICS_IS_NEED_SENT("ANALYTICS Is need sent to a server "),
    ANALYTICS_DATE_TO_SAVE_DB("ANALYTICS_DATE_TO_SAVE_DB %s"),
    /**
     * The words status 2 are literal text, not a slot; only one %s follows.
     */
    ANALYTICS_GET_ALL_RECORDS_STATUS_IN_PROGRESS("ANALYTICS_GET_ALL_RECORDS_STATUS_IN_PROGRESS status 2: %s \n"),
    ANALYTICS_GET_ALL_RECORDS_STATUS_IN_PROGRESS_COUNT(
        "ANALYTICS_GET_ALL_RECORDS_STATUS_IN_PROGRESS_COUNT status 2: %s \n"
    ),
    ANALYTICS_GET_ALL_RECORDS_WITH_SENT_STATUS("ANALYTICS_GET_ALL_RECORDS_WITH_SENT_STATUS size: %s \n"),
    ANALYTICS_TIME_WITH_DELTA("ANALYTICS_TIME_WITH_DELTA date: %s \n"),
    ANALYTICS_TIME_FROM_SERVER("ANALYTICS_TIME_FROM_SERVER date: %s"),
    ANALYTICS_TIME_WITH_DELTA_IN_SECONDS("ANALYTICS_TIME_WITH_DELTA_IN_SECONDS seconds: %s \n"),
    ANALYTICS_TIME_WF_FAILED("ANALYTICS_TIME_WF_FAILED seconds: %s"),
    ANALYTICS_TIME_WF_CACHED("ANALYTICS_TIME_WF_CACHED seconds: %s"),
    ANALYTICS_TIME_WF_START("ANALYTICS_TIME_WF_START seconds: %s"),
    ANALYTICS_TIME_WF_FAILED_MINUS_START("ANALYTICS_TIME_WF_FAILED_MINUS_START seconds: %s \n"),
    ANALYTICS_TIME_WF_CACHED_MINUS_START("ANALYTICS_TIME_WF_CACHED_MINUS_START seconds: %s \n")
}
