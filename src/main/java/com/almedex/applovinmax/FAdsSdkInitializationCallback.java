/*
 * Defers the init step. When invoked, it asks the owner's task executor to run an InitStep on the
 * UI thread after 3000 ms, and the step reads its module and activity from this object.
 */
package com.almedex.applovinmax;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class FAdsSdkInitializationCallback implements Function0<Unit> {
  final FAdsModule owner;
  final Activity activity;

  FAdsSdkInitializationCallback(FAdsModule controller, Activity activity) {
    this.owner = controller;
    this.activity = activity;
  }

  @Override
  public Unit invoke() {
    owner.getTaskExecutor(activity).runOnUiThread(new FAdsController$DelayedInit$InitStep(this), 3000L);
    return Unit.INSTANCE;
  }
}
