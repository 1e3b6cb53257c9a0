/*
 * Adds cancelling a queued task and stopping the executor to Executor.
 */
package com.almedex.admobmediation;

import java.util.concurrent.Executor;

public interface FAdsV4Executor extends Executor {
   boolean cancel(Runnable r);
   void shutdown();

}
