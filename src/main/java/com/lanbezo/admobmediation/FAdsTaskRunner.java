/*
 * Declares a scheduler for Kotlin Function0 blocks: immediate, main-thread, low-priority,
 * background and delayed variants with delays in milliseconds, plus clearQueue, cancelAll, stop
 * and flush. FAdsApplicationExitInfo does its lookup through runImmediately and delivers the
 * result with postToMain.
 */
package com.lanbezo.admobmediation;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface FAdsTaskRunner {

    void runImmediately(@NotNull Function0<Unit> block);

    void runOnMain(@NotNull Function0<Unit> block);

    void postToMain(@NotNull Function0<Unit> block);

    void postLowPriority(@NotNull Function0<Unit> block);

    void postToMainDelayed(@NotNull Function0<Unit> block,long delayMs);

    void scheduleDelayed(@NotNull Function0<Unit> block,long delayMs);

    void runInBackground(@NotNull Function0<Unit> block);

    void runOnBackground(@NotNull Function0<Unit> block);

    void scheduleLowPriorityDelayed(@NotNull Function0<Unit> block,long delayMs);

    void scheduleBackgroundDelayed(@NotNull Function0<Unit> block,long delayMs);

    void clearQueue();

    void cancelAll();

    void stop();

    void flush();
}
