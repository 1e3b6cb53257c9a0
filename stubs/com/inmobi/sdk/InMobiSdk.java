// Stand-in for InMobi's SDK entry (com.inmobi.sdk.InMobiSdk): keeps the log level.
package com.inmobi.sdk;

public class InMobiSdk {
    public enum LogLevel { NONE, ERROR, DEBUG }

    private static LogLevel logLevel = LogLevel.NONE;

    public static void setLogLevel(LogLevel level) { logLevel = level; }
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";
}
