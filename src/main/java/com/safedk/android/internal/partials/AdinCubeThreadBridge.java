/*
 * Wraps thread, AsyncTask, process and executor launches made for the com.adincube package: every
 * method writes a debug log line, passes that package name to ThreadBridge.sendThreadReport, and
 * only then performs the wrapped call with the same arguments, returning its result unchanged. The
 * report always comes before the launch.
 */
package com.safedk.android.internal.partials;

import android.os.AsyncTask;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.util.concurrent.Executor;

public class AdinCubeThreadBridge {

    public static void threadStart(Thread thread) {
        Logger.d("AdinCubeThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/AdinCubeThreadBridge;->threadStart(Ljava/lang/Thread;)V");
        ThreadBridge.sendThreadReport("com.adincube");
        thread.start();
    }

    /**
     * Params go to AsyncTask.execute as the varargs array, so the task's own default executor
     * decides how it runs; the same task instance that execute returns is handed back.
     */
    public static AsyncTask<Object, Object, Object> asyncTaskExecute(AsyncTask task, Object... params) {
        Logger.d("AdinCubeThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/AdinCubeThreadBridge;->asyncTaskExecute(Landroid/os/AsyncTask;[Ljava/lang/Object;)Landroid/os/AsyncTask;");
        ThreadBridge.sendThreadReport("com.adincube");
        return task.execute(params);
    }

    public static AsyncTask<Object, Object, Object> asyncTaskExecuteOnExecutor(AsyncTask task, Executor exec, Object... params) {
        Logger.d("AdinCubeThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/AdinCubeThreadBridge;->asyncTaskExecuteOnExecutor(Landroid/os/AsyncTask;Ljava/util/concurrent/Executor;[Ljava/lang/Object;)Landroid/os/AsyncTask;");
        ThreadBridge.sendThreadReport("com.adincube");
        return task.executeOnExecutor(exec, params);
    }

    /**
     * An IOException from ProcessBuilder.start propagates to the caller after the report has
     * already been sent, so a failed launch is still reported.
     */
    public static Process processBuilderStart(ProcessBuilder builder) throws IOException {
        Logger.d("AdinCubeThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/AdinCubeThreadBridge;->processBuilderStart(Ljava/lang/ProcessBuilder;)Ljava/lang/Process;");
        ThreadBridge.sendThreadReport("com.adincube");
        return builder.start();
    }

    public static void executorExecute(Executor executor, Runnable task) {
        Logger.d("AdinCubeThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/AdinCubeThreadBridge;->executorExecute(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V");
        ThreadBridge.sendThreadReport("com.adincube");
        executor.execute(task);
    }
}
