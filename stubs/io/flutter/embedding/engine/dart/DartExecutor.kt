// Stand-in for Flutter's DartExecutor. No Dart runs here: a run or a test plays the Dart side.
// callFromDart sends a method call to a native channel and returns its Reply (an error when the
// handler throws, as in Flutter); listen/cancel drive an EventChannel; toDart records everything
// native code sent to Dart, in order.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import java.util.concurrent.Executors

class DartExecutor : BinaryMessenger {
    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    /** One message from native code to Dart: a method call, a stream event or a lifecycle state. */
    data class Message(val channel: String, val method: String, val arguments: Any?)

    /** Native code's answer to a call from Dart. */
    class Reply(val channel: String, val method: String) : MethodChannel.Result {
        @Volatile var done = false
            private set
        @Volatile var kind = ""
            private set
        @Volatile var value: Any? = null
            private set
        @Volatile var errorCode: String? = null
            private set
        @Volatile var errorMessage: String? = null
            private set

        override fun success(result: Any?) = finish("success", result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            finish("error", errorDetails)
        }
        override fun notImplemented() = finish("notImplemented", null)

        private fun finish(kind: String, value: Any?) {
            check(!done) { "$channel.$method answered twice" }
            this.value = value
            this.kind = kind
            done = true
        }

        override fun toString() = when (kind) {
            "" -> "pending"
            "error" -> "error $errorCode: $errorMessage" + (value?.let { " $it" } ?: "")
            "success" -> "success $value"
            else -> kind
        }
    }

    private class Queue : BinaryMessenger.TaskQueue {
        val executor = Executors.newSingleThreadExecutor { Thread(it, "flutter-task-queue").apply { isDaemon = true } }
    }

    private val handlers = HashMap<String, Pair<MethodChannel.MethodCallHandler, BinaryMessenger.TaskQueue?>>()
    private val streams = HashMap<String, EventChannel.StreamHandler>()
    private val main = Handler(Looper.getMainLooper())

    var entrypoint: DartEntrypoint? = null
    val toDart: MutableList<Message> = Collections.synchronizedList(mutableListOf())

    val binaryMessenger: BinaryMessenger get() = this

    override fun makeBackgroundTaskQueue(): BinaryMessenger.TaskQueue = Queue()

    @Synchronized
    override fun setMethodHandler(channel: String, handler: MethodChannel.MethodCallHandler?, taskQueue: BinaryMessenger.TaskQueue?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler to taskQueue
    }

    @Synchronized
    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streams.remove(channel) else streams[channel] = handler
    }

    override fun send(channel: String, method: String, arguments: Any?) = record(channel, method, arguments)

    fun record(channel: String, method: String, arguments: Any?) {
        toDart += Message(channel, method, arguments)
    }

    /** Dart's side of `invokeMethod`: runs the channel's handler where Flutter would run it. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply(channel, method)
        val (handler, queue) = synchronized(this) { handlers[channel] } ?: return reply.also { it.notImplemented() }
        // As in Flutter, a handler that throws answers Dart with an error.
        val run = Runnable {
            try {
                handler.onMethodCall(MethodCall(method, arguments), reply)
            } catch (e: RuntimeException) {
                if (!reply.done) reply.error("error", e.message, null)
            }
        }
        when {
            queue is Queue -> queue.executor.execute(run)
            Looper.myLooper() == Looper.getMainLooper() -> run.run()
            else -> main.post(run)
        }
        return reply
    }

    /** Dart's side of `receiveBroadcastStream().listen`: events arrive in [toDart] as method "event". */
    fun listen(channel: String, arguments: Any? = null): Boolean {
        val handler = synchronized(this) { streams[channel] } ?: return false
        handler.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) = record(channel, "event", event)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                record(channel, "error", listOf(errorCode, errorMessage, errorDetails))
        })
        return true
    }

    fun cancel(channel: String, arguments: Any? = null) {
        synchronized(this) { streams[channel] }?.onCancel(arguments)
    }
}
