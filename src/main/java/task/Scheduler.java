/*
 * Declares scheduling a Kotlin function after a timeout, plus a no-argument cancel.
 */
package task;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface Scheduler {
    void cancel();

    void schedule(Function0<Unit> f, long timeout);
}
