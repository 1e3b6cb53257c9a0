/*
 * Gives empty bodies for every FadsKitLifecycleListener callback, so a subclass overrides only the
 * activity events it cares about.
 */
package com.almedex.fadskit.sdk.common.system;

import android.app.Activity;

import androidx.annotation.NonNull;

public class FadsKitBaseLifecycleListener implements FadsKitLifecycleListener {
    @Override
    public void onCreate(@NonNull final Activity activity) {
    }

    @Override
    public void onStart(@NonNull final Activity activity) {
    }

    /**
     * The base bodies never throw, but overrides may throw checked exceptions, so callers of
     * onResume, onPause and onBackPressed must handle Exception.
     */
    @Override
    public void onResume(@NonNull final Activity activity) throws Exception {
    }

    @Override
    public void onPause(@NonNull final Activity activity) throws Exception {
    }

    @Override
    public void onStop(@NonNull final Activity activity) {

    }

    @Override
    public void onDestroy(@NonNull final Activity activity) {

    }

    @Override
    public void onRestart(@NonNull final Activity activity) {

    }

    @Override
    public void onBackPressed(@NonNull final Activity activity) throws Exception {

    }
}
