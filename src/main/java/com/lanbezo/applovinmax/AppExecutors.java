/*
 * Lazily builds one process-wide pair of executors: a MainThreadExecutor and a BackgroundExecutor.
 * execute always posts to the main thread; the background executor is reached from here only to
 * shut it down.
 */
package com.lanbezo.applovinmax;

import java.util.concurrent.Executor;

public class AppExecutors {
    private static AppExecutors instance;

    private final Executor mainExecutor;
    private final Executor backgroundExecutor;

    private AppExecutors() {
        backgroundExecutor = new BackgroundExecutor();
        mainExecutor = new MainThreadExecutor();
    }

    /**
     * Because the method itself is synchronized, creation is already serialized and at most one
     * instance is ever built.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                instance = new AppExecutors();
            }
        }
        return instance;
    }

    /**
     * The cast holds because the field is always a BackgroundExecutor, which implements
     * ShutdownExecutor.
     */
    public void shutdownBackground() {
        ((ShutdownExecutor) backgroundExecutor).shutdown();
    }

    public void execute(Runnable command) {
        mainExecutor.execute(command);
    }
}
