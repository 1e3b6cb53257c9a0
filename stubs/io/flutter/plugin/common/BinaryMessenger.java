// Stand-in for the Flutter engine's BinaryMessenger (the engine can't be had here): it hands Dart's
// method calls to the handler set on their channel, on the channel's task queue if it has one.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BinaryMessenger {
    private final Map<String, MethodChannel> handled = new HashMap<>();

    /** A queue whose calls run one at a time on a background thread. */
    public static class TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "flutter-task-queue");
            thread.setDaemon(true);
            return thread;
        });
    }

    public TaskQueue makeBackgroundTaskQueue() {
        return new TaskQueue();
    }

    void setHandler(String channel, MethodChannel handling) {
        if (handling == null) {
            handled.remove(channel);
        } else {
            handled.put(channel, handling);
        }
    }

    /** Dart's side: a method call on a channel; with no handler there the call is not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel handling = handled.get(channel);
        if (handling == null) {
            result.notImplemented();
        } else if (handling.taskQueue == null) {
            handling.handler.onMethodCall(call, result);
        } else {
            handling.taskQueue.executor.execute(() -> handling.handler.onMethodCall(call, result));
        }
    }
}
