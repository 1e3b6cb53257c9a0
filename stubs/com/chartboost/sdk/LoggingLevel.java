// Stand-in for Chartboost's logging level.
package com.chartboost.sdk;

public enum LoggingLevel { ALL }
