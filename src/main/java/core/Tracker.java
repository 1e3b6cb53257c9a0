/*
 * Declares start and stop calls, a resize call, and event tracking with string-valued maps.
 */
package core;

import java.util.Map;

public interface Tracker {
    void start();

    void resize(float width, float height);

    void trackEvent(String description, Map<String, String> value);

    void stop();
}
