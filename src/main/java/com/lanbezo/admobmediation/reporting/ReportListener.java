package com.lanbezo.admobmediation.reporting;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives report events. The name may be null, so handle a missing name.
 */
public interface ReportListener {

    /**
     * @param name   of log message.
     * @param params of log message, cannot be null.
     */
    void onReport(@Nullable String name, @NotNull HashMap<String, String> params);
}
