/*
 * Declares a callback that receives an event name and a payload of any type.
 */
package com.lanbezo.applovinmax;

public interface EventCallback {
    void onEvent( String event,  Object payload);
}
