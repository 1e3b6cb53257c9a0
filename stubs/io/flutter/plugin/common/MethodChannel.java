// Stand-in for the Flutter engine's MethodChannel (the engine can't be had here): calls from Dart go
// to its handler through the messenger; a call the plugin makes to Dart prints one line.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    final BinaryMessenger.TaskQueue taskQueue;
    MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, StandardMethodCodec codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.taskQueue = taskQueue;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
        messenger.setHandler(name, handler == null ? null : this);
    }

    public void invokeMethod(String method, Object arguments) {
        System.out.println("flutter " + name + "." + method + ": " + arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
