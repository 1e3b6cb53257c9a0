/*
 * Lazily creates one shared holder of a main-thread executor and an FAdsBackgroundExecutor, and
 * forwards execute, cancel and shutdown calls to them.
 */
package com.lanbezo.admobmediation;

import java.util.concurrent.Executor;

public class FAdsExecutors {
    private static FAdsExecutors instance;
    private final Executor                directExecutor;
    private final Executor                backgroundExecutor;

    private FAdsExecutors() {
        directExecutor = new FAdsMainThreadExecutor();
        backgroundExecutor = new FAdsBackgroundExecutor();
    }

    /**
     * Because the method is synchronized, concurrent first calls cannot create two instances.
     */
    public static synchronized FAdsExecutors getInstance() {
        if (instance == null) {
            synchronized (FAdsExecutors.class) {
                instance = new FAdsExecutors();
            }
        }
        return instance;
    }

    public void executeDirect(Runnable task) {
        directExecutor.execute(task);
    }

    /**
     * The cast throws ClassCastException if the executor does not implement
     * FAdsExecutor.
     */
    public void cancelDirect(Runnable task) {
        ((FAdsExecutor) directExecutor).cancel(task);
    }

    public void executeBackground(Runnable task) {
        backgroundExecutor.execute(task);
    }

    /**
     * This cast holds because FAdsBackgroundExecutor implements FAdsExecutor.
     */
    public void cancelBackground(Runnable task) {
        ((FAdsExecutor) backgroundExecutor).cancel(task);
    }

    /**
     * This is not final, because a later executeBackground restarts the background thread.
     */
    public void shutdownBackground() {
        ((FAdsExecutor) backgroundExecutor).shutdown();
    }

}
