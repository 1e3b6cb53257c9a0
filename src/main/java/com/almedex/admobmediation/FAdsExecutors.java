/*
 * Keeps one lazily created instance that pairs a background executor with a main-thread executor
 * and routes execute, cancel and shutdown calls to one of the two. Callers reach it through
 * getInstance. The cancel and shutdown methods cast the stored Executor to
 * FadsCancellableExecutor, so they depend on the concrete executors chosen in the constructor.
 */
package com.almedex.admobmediation;

import java.util.concurrent.Executor;

public class FAdsExecutors {

    private static FAdsExecutors instance;
    private final Executor abstractExecutor;
    private final Executor returnExecutor;

    private FAdsExecutors() {
        abstractExecutor = new FAdsBackgroundExecutor();
        returnExecutor = new FAdsV4MainThreadExecutor();
    }

    /**
     * Returns the shared instance, creating it on first use.
     *
     * @return instance
     */
    public static FAdsExecutors getInstance() {
        // Locking on the class means that concurrent first calls build only one instance.
        synchronized (FAdsExecutors.class) {
            if (instance == null) {
                instance = new FAdsExecutors();
            }
            return instance;
        }
    }

    public void executeOnReturn(Runnable command) {
        this.returnExecutor.execute(command);
    }

    /**
     * The cast needs the executor to implement FadsCancellableExecutor. Otherwise it throws
     * ClassCastException.
     */
    public void cancelAbstract(Runnable runnable) {
        ((FadsCancellableExecutor) abstractExecutor).cancel(runnable);
    }

    public void executeOnAbstract(Runnable command) {
        this.abstractExecutor.execute(command);
    }

    public void shutdownReturn() {
        ((FadsCancellableExecutor) returnExecutor).shutdown();
    }

    public void cancelReturn(Runnable runnable) {
        ((FadsCancellableExecutor) returnExecutor).cancel(runnable);
    }
}
