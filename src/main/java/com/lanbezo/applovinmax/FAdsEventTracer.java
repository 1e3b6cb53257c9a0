/*
 * Callback contract for marking when a named event starts and when it ends.
 */
package com.lanbezo.applovinmax;

public interface FAdsEventTracer {
    void logStart(String event);

    void logEnd(String event);
}
