// Stand-in for Smaato's log levels (the Smaato SDK can't be had here).
package com.smaato.sdk.core.log;

public enum LogLevel { DEBUG }
