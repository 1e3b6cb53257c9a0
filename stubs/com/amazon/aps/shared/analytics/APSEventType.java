// Stand-in for the Amazon Publisher Services SDK's event types (the SDK can't be had here).
package com.amazon.aps.shared.analytics;

public enum APSEventType {
    EXCEPTION
}
