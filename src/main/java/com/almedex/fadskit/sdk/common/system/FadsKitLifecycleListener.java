/*
 * Callbacks for activity lifecycle events plus back presses, each receiving the non-null activity
 * involved.
 */
package com.almedex.fadskit.sdk.common.system;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface FadsKitLifecycleListener {
    void onCreate(@NonNull final Activity activity);

    void onStart(@NonNull final Activity activity);

    /**
     * onResume, onPause and onBackPressed declare Exception, so implementations may throw and
     * callers must catch.
     */
    void onResume(@NonNull final Activity activity) throws Exception;

    void onPause(@NonNull final Activity activity) throws Exception;

    void onStop(@NonNull final Activity activity);

    void onDestroy(@NonNull final Activity activity);

    void onRestart(@NonNull final Activity activity);

    void onBackPressed(@NonNull final Activity activity) throws Exception;
}
