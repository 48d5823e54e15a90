// Stand-in for Flutter's MethodCall: a method name and its arguments (a map for named arguments).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? {
        // Non-map arguments give null here; Flutter's MethodCall throws ClassCastException.
        return (arguments as? Map<*, *>)?.get(key) as T?
    }
}
