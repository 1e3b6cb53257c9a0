/*
 * Reports thread starts and executor submissions for the com.google.firebase.crash package: each
 * method logs, calls ThreadBridge.sendThreadReport with that name, then forwards to Thread.start
 * or Executor.execute unchanged, so any failure in the forwarded call happens after the report.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.utils.Logger;

import java.util.concurrent.Executor;

public class FirebaseCrashReportingThreadBridge {

    public static void threadStart(Thread thread) {
        Logger.d("FirebaseCrashReportingThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/FirebaseCrashReportingThreadBridge;->threadStart(Ljava/lang/Thread;)V");
        ThreadBridge.sendThreadReport("com.google.firebase.crash");
        thread.start();
    }

    public static void executorExecute(Executor executor, Runnable runnable) {
        Logger.d("FirebaseCrashReportingThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/FirebaseCrashReportingThreadBridge;->executorExecute(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V");
        ThreadBridge.sendThreadReport("com.google.firebase.crash");
        executor.execute(runnable);
    }
}
