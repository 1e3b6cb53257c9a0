/*
 * Two private string keys naming cached and requested event-day values.
 */
package com.lanbezo.admobmediation;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class FAdsEventDaysKeys {
    @NotNull
    private static final String CACHED_EVENT_DAYS_KEY = "cachedEventDays";
    @NotNull
    private static final String REQUEST_EVENT_DAYS_KEY = "requestEventDays";
}
