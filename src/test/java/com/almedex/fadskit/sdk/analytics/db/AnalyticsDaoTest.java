/*
 * Exercises AnalyticsDao on the database built by DatabaseDelegate.provideAppDatabase, running
 * each call through onDbThread. The one test inserts a row, adds to it with
 * updateFieldsSumAndCount, reads which rows are due for sending, marks them with send status 3 and
 * deletes them by that status.
 */
package com.almedex.fadskit.sdk.analytics.db;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The aggregated stats kept in the Room database, through the app's own database and DAO. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsDaoTest {
    /**
     * Built from the Robolectric application when each test instance is created.
     */
    private final AnalyticsDao dao = new DatabaseDelegate(RuntimeEnvironment.getApplication())
            .provideAppDatabase().getAnalyticsDao();

    @Test
    public void statsAddUpToTheLimitAndAreThenDueForSending() throws Exception {
        Date today = DateConverters.convertStringToDate("2026-12-16");
        Date tomorrow = DateConverters.convertStringToDate("2026-12-17");
        // The row starts with sum 0.1 and count 1 for waterfall 12, interstitial impressions and
        // app version 2.21.1.
        onDbThread(() -> dao.insert(new AnalyticsEntity(0, 1, 0.1, today, "admob", 12, "interstitial", "impression", 1, "2.21.1", "0.0")));

        // The return value is the number of rows changed: adding 0.2 and 1 gives sum 0.3 and count
        // 2, after which the same call matches no row.
        assertEquals(1, (int) onDbThread(() -> dao.updateFieldsSumAndCount(0.2, today, "interstitial", 12, "impression", "2.21.1", 2, 1)));
        // A full row takes no more; another app version or day is another row.
        assertEquals(0, (int) onDbThread(() -> dao.updateFieldsSumAndCount(0.2, today, "interstitial", 12, "impression", "2.21.1", 2, 1)));
        assertEquals(0, (int) onDbThread(() -> dao.updateFieldsSumAndCount(0.2, today, "interstitial", 12, "impression", "2.22.0", 5, 1)));

        // The same row is selected with 2 and today, not with 3 and today, but again with 3 and
        // tomorrow.
        List<AnalyticsEntity> due = onDbThread(() -> dao.getAnalyticsEntitiesForSend(2, today, 1));
        assertEquals(1, due.size());
        assertEquals(0.3, due.get(0).getSum(), 0.0);
        assertEquals(2, due.get(0).getCount());
        assertEquals(0, (int) onDbThread(() -> dao.getAnalyticsEntitiesForSend(3, today, 1).size()));
        assertEquals(1, (int) onDbThread(() -> dao.getAnalyticsEntitiesForSend(3, tomorrow, 1).size()));

        // The row is stored with status 3, so deleteAllSendRecords(3) removes it and no status-3
        // row is left.
        due.get(0).setSendStatus(3);
        onDbThread(() -> dao.update(due));
        onDbThread(() -> {
            dao.deleteAllSendRecords(3);
            return null;
        });
        assertEquals(0, (int) onDbThread(() -> dao.getAnalyticsEntitiesForSend(0, tomorrow, 3).size()));
    }

    /** Room refuses the main thread, as the engine's executor threads do not. */
    private static <T> T onDbThread(Callable<T> call) throws Exception {
        // Each call gets its own new executor, and get blocks until the call ends, rethrowing any
        // failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }
}
