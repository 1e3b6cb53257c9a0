/*
 * Declares registering an action under an id with a regex, removing it by id, and supplying a list
 * of listeners.
 */
package task;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface Registry {
    void unregister(String id);

    void register(String id, String regex, Function0<Unit> action);

    void setListeners(CopyOnWriteArrayList coll);
}
