package helpers

import android.content.Context

class EventSender(private val context: Context, private val params: Map<String, String>) {
    fun send() {
        TODO()
    }
}
