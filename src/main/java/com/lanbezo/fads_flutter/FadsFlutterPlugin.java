/*
 * Answers Dart calls on the "fads_flutter" channel with one method: getPlatformVersion returns
 * "Android " plus the device release string, and any other method name gets notImplemented. The
 * handler is registered on attach and removed on detach.
 */
package com.lanbezo.fads_flutter;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FadsFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  public MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "fads_flutter");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // A device whose release string is 13 answers "Android 13".
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }
}
