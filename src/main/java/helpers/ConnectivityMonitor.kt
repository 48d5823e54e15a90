/*
 * Exposes network availability as LiveData. It registers for the default network only while
 * someone observes it, and unregisters when no observer is active.
 */
package helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData

/** The device's connection state, updated by the system's default network callbacks while observed. */
class ConnectivityMonitor(context: Context) : LiveData<ConnectivityMonitor.ConnectivityState>() {

    data class ConnectivityState(val isConnected: Boolean)

    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // postValue is used because these callbacks may run off the main thread; each new
            // state replaces the last one.
            postValue(ConnectivityState(true))
        }

        override fun onLost(network: Network) {
            postValue(ConnectivityState(false))
        }
    }

    /**
     * There is no value until the first callback arrives after this registration.
     */
    override fun onActive() {
        manager.registerDefaultNetworkCallback(callback)
    }

    override fun onInactive() {
        manager.unregisterNetworkCallback(callback)
    }
}
