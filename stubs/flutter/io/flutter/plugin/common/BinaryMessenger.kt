// Stand-in for Flutter's BinaryMessenger: it keeps each channel's handler, and invokeMethod plays the Dart
// side's call on a channel, returning the answer the handler gave; a handler's exception is answered with an
// error, as the engine does.
package io.flutter.plugin.common

import android.util.Log

class BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // A channel with no handler throws here; in Flutter the call gets an empty reply, which
        // the Dart side reports as a missing plugin.
        val handler = handlers[channel] ?: throw IllegalStateException("no handler on channel $channel")
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            Log.e("MethodChannel#$channel", "Failed to handle method call", e)
            reply.error("error", e.message, Log.getStackTraceString(e))
        }
        return reply
    }

    /** What the Android side answered: answered stays false while no result method was called. */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var error: String? = null

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            error = "$errorCode: $errorMessage"
        }

        override fun notImplemented() {
            answered = true
            error = "notImplemented"
        }
    }
}
