/*
 * Checks that system broadcasts reach this package's receivers and are passed on as logged
 * dispatch lines, and that setting the safedk.off property to this package stops them. dispatched
 * idles the main looper so that queued broadcasts are delivered, then returns the messages logged
 * under the Presage tag in order.
 */
package io.presage.core.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresageReceiversTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<String> dispatched() {
        // Broadcasts are queued, and idling delivers them before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Presage")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @After
    public void allOn() {
        // Cleared after each test, so the off switch does not carry into the next one.
        System.clearProperty("safedk.off");
    }

    @Test
    public void systemBroadcastsReachPresageAsTheirReceiversIds() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // One line per broadcast in send order: boot and time changes log receiver ids, while
        // user-present logs a code.
        assertEquals(List.of("receiver 302", "receiver 308", "code 400"), dispatched());
    }

    @Test
    public void nothingIsDispatchedWhileSafeDkHasPresageOff() {
        System.setProperty("safedk.off", "io.presage");
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(List.of(), dispatched());
    }
}
