// Stand-in for Flutter's MethodChannel: registers its handler on the messenger and sends calls to Dart through it.
package io.flutter.plugin.common

class MethodChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    codec: MethodCodec = StandardMethodCodec.INSTANCE,
    private val taskQueue: BinaryMessenger.TaskQueue? = null
) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler, taskQueue)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, method, arguments)
}
