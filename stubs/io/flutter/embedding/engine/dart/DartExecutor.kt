// Stand-in for Flutter's Android embedding (no registry serves it): the engine's messenger, and
// Dart's side of every channel, which the example and the tests use in Dart's place.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val listeners = HashMap<String, EventChannel.EventSink>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: Any?) {
        listeners[channel]?.success(message)
    }

    /** Dart's invokeMethod: a channel with no handler answers notImplemented, as Flutter does. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Dart's receiveBroadcastStream().listen: [events] gets what Android sends on [channel]. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        listeners[channel] = events
        invokeMethod(channel, "listen", arguments, Unanswered)
    }

    /** Dart's subscription.cancel(): later events on [channel] are dropped. */
    fun cancel(channel: String, arguments: Any?) {
        listeners.remove(channel)
        invokeMethod(channel, "cancel", arguments, Unanswered)
    }

    private object Unanswered : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}
