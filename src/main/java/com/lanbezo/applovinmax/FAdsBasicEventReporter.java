/*
 * Declares request, show and close event callbacks, each taking a raw HashMap.
 */
package com.lanbezo.applovinmax;

import java.util.HashMap;

public interface FAdsBasicEventReporter {

    void sendRequestEvent(HashMap map);

    void sendShowEvent(HashMap map);

    void sendCloseEvent(HashMap map);

}
