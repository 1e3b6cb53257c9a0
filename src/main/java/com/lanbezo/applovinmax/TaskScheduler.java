/*
 * Declares a scheduler for Kotlin Function0 tasks: background posting, delayed and main-thread
 * variants, immediate and idle runs, and quit and cancelAll. AppExitReasonReporter uses post for
 * work off the main thread and postToMain for delivery.
 */
package com.lanbezo.applovinmax;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface TaskScheduler {

    void post(Function0<Unit> task);

    void postDelayed(Function0<Unit> task, long delayMs);

    void postToMain(Function0<Unit> task);

    void postToMainDelayed(Function0<Unit> task, long delayMs);

    void runNow(Function0<Unit> task);

    void postIdle(Function0<Unit> task);

    void quit();

    void cancelAll();
}
