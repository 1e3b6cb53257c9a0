package com.lanbezo.fadscontroler;

import java.util.concurrent.Executor;

/**
 * An Executor that can also drop a task it has not run yet.
 */
public interface ProxyCancellableExecutor extends Executor {
    void cancel(Runnable task);
}
