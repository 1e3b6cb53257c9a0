package com.lanbezo.fadscontroler;

import java.util.concurrent.Executor;

/**
 * Adds nothing to Executor, so any Executor with this marker satisfies it.
 */
public interface ProxyCancellableExecutor extends Executor {
}
