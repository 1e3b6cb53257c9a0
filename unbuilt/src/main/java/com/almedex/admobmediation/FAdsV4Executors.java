/*
 * Holds one process-wide pair of executors, one for the main thread and one for the background,
 * behind a lazily created singleton, and routes submit and cancel requests to them.
 */
package com.almedex.admobmediation;

import java.util.concurrent.Executor;

public class FAdsV4Executors {

    private final Executor mainExecutor;
    private final Executor backgroundExecutor;

    private static FAdsV4Executors instance;

    private FAdsV4Executors() {
        mainExecutor = new FAdsV4MainThreadExecutor();
        backgroundExecutor = new FAdsV4BackgroundExecutor();
    }

    /**
     * Both the null check and the creation run under the class lock, so concurrent first calls
     * build a single instance and every later call gets that same one.
     */
    public static FAdsV4Executors getInstance() {
        synchronized (FAdsV4Executors.class) {
            if (instance == null) {
                synchronized (FAdsV4Executors.class) {
                    instance = new FAdsV4Executors();
                }
            }
            return instance;
        }
    }

    public void executeOnMain(Runnable runnable) {
        mainExecutor.execute(runnable);
    }

    /**
     * Cancelling needs the main executor to also be an FAdsV4TaskExecutor; if it is not, the cast
     * throws ClassCastException, and the same holds for the background cancel and cancelAll.
     */
    public void cancelOnMain(Runnable runnable) {
        ((FAdsV4TaskExecutor) mainExecutor).cancel(runnable);
    }


    public void executeOnBackground(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }


    public void cancelOnBackground(Runnable runnable) {
        ((FAdsV4TaskExecutor) backgroundExecutor).cancel(runnable);
    }

    /**
     * Only the background executor is shut down; the main executor keeps accepting work.
     */
    public void cancelAll() {
        ((FAdsV4TaskExecutor) backgroundExecutor).shutdown();
    }
}
