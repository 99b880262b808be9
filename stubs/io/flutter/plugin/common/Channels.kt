// Stand-in for Flutter's Android embedding (no registry serves it): the engine's channels, with only
// the members this app calls. Values cross them already decoded, in place of the encoded bytes of
// the real engine, so no codec runs. Dart's side of each channel is DartExecutor's.
package io.flutter.plugin.common

/** The engine's message bus between Android and Dart. */
interface BinaryMessenger {
    /** Sets what answers the method calls that Dart sends on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Sends [message] to Dart on [channel]; it is dropped when nothing on Dart's side listens. */
    fun send(channel: String, message: Any?)
}

/** Marks a codec; see the note at the top of this file. */
interface MessageCodec<T>

class StandardMessageCodec private constructor() : MessageCodec<Any?> {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("MethodCall arguments are not a map: $arguments")
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    /** Dart starts and ends its stream with the method calls "listen" and "cancel" on the channel. */
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            MethodChannel.MethodCallHandler { call, result ->
                when (call.method) {
                    "listen" -> {
                        h.onListen(call.arguments, EventSink { messenger.send(name, it) })
                        result.success(null)
                    }
                    "cancel" -> {
                        h.onCancel(call.arguments)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        })
    }
}
