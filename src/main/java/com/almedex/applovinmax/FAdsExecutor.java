/*
 * An Executor that can also be shut down.
 */
package com.almedex.applovinmax;

import java.util.concurrent.Executor;

public interface FAdsExecutor extends Executor {
  void shutdown();
}
