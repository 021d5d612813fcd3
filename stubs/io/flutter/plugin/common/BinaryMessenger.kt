// Stand-in for Flutter's BinaryMessenger: channels register on it; a task queue runs their calls off the main thread.
package io.flutter.plugin.common

interface BinaryMessenger {
    interface TaskQueue

    fun makeBackgroundTaskQueue(): TaskQueue

    /** Where a channel's calls arrive; [taskQueue] null means the main thread, as in Flutter. */
    fun setMethodHandler(channel: String, handler: MethodChannel.MethodCallHandler?, taskQueue: TaskQueue?)

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)

    /** What native code sends to Dart. */
    fun send(channel: String, method: String, arguments: Any?)
}
