/*
 * Checks that LifeCycleManager forwards Activity callbacks to the handlers passed to its
 * constructor, each of which appends its name to one shared list.
 */
package com.almedex.fadskit.sdk.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/** The lifecycle callbacks the engine registers reach the controller's handlers. */
@RunWith(RobolectricTestRunner.class)
public class LifeCycleManagerTest {
    @Test
    public void eachActivityEventReachesItsHandlerOnce() {
        List<String> calls = new ArrayList<>();
        // Constructor order is start, resume, pause, destroyed, stop; only the destroyed handler
        // takes no activity.
        LifeCycleManager manager = new LifeCycleManager(
                a -> add(calls, "start"), a -> add(calls, "resume"), a -> add(calls, "pause"),
                () -> add(calls, "destroyed"), a -> add(calls, "stop"));
        Activity ad = Robolectric.buildActivity(Activity.class).get();
        // The root activity counts from the start, so the clean-up comes when it goes too.
        manager.onActivityCreated(ad, null);
        manager.onActivityStarted(ad);
        manager.onActivityPaused(ad);
        manager.onActivityStopped(ad);
        manager.onActivityDestroyed(ad);
        // A second destroy of the same activity must not run the clean-up handler again.
        manager.onActivityDestroyed(ad);
        // No "resume" is expected because onActivityResumed is never called, and creation has no
        // handler of its own.
        assertEquals(List.of("start", "pause", "stop", "destroyed"), calls);
    }

    /**
     * The handlers are Kotlin function types returning Unit, so the Java lambdas must return
     * Unit.INSTANCE.
     */
    private static Unit add(List<String> calls, String call) {
        calls.add(call);
        return Unit.INSTANCE;
    }
}
