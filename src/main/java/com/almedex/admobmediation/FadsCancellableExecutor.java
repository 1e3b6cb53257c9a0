package com.almedex.admobmediation;

import java.util.concurrent.Executor;

/**
 * Interface extends basic {@link Executor} and allows cancel commit Runnable or shut down some process
 */
public interface FadsCancellableExecutor extends Executor {
    /**
     * Cancel Runnable processing, which was committed to executor
     *
     * @param runnable which need cancel
     */
    boolean cancel(Runnable runnable);

    /**
     * Shut down Executor worker
     */
    void shutdown();
}
