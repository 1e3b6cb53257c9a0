/*
 * Exposes the app's first install time to Dart over the "app_install_date" method channel.
 * onAttachedToEngine creates the channel, registers this object as its handler and keeps the
 * application context. onMethodCall then answers "getInstallDate" from the package manager.
 * onDetachedFromEngine removes the handler, so no calls reach it after detach.
 */
package com.evtavo.app_install_date

import android.content.Context
import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

public class AppInstallDatePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "app_install_date")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {

        if (call.method == "getInstallDate") {
            try {
                // Flag 0 asks for no extra package details; firstInstallTime is in milliseconds
                // since the epoch and reaches Dart as an integer.
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                result.success(pInfo.firstInstallTime)
            } catch (e: PackageManager.NameNotFoundException) {
                // The text goes in the error-code slot, the message is null and the exception
                // itself is sent as details.
                result.error("Failed to load app install date", null, e)
            }
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
