/*
 * An Executor that can also be told to stop; BackgroundExecutor and MainThreadExecutor implement
 * it.
 */
package com.lanbezo.applovinmax;

import java.util.concurrent.Executor;

public interface ShutdownExecutor extends Executor {
    void shutdown();
}
