/*
 * Reports whether the current default network is metered and pushes changes to a caller-supplied
 * lambda. isMetered first uses the system's isActiveNetworkMetered flag and then falls back to the
 * active network's capabilities. registerCallback re-runs isMetered on each network event and
 * hands the result to onChange. The object it returns must later be passed to unregisterCallback
 * to stop updates. Failures are logged through DebugLog and become false or null instead of
 * propagating.
 */
package ru.calneria.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

object NetworkType {

    fun isMetered(context: Context): Boolean {
        // When no ConnectivityManager is available, the network is reported as not metered.
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
                ?: return false

        return try {
            if (connectivityManager.isActiveNetworkMetered) {
                true
            } else {
                // No active network, or no capabilities for it, is also reported as not metered.
                val network = connectivityManager.activeNetwork ?: return false
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
                // Cellular, or any network not flagged as unmetered, counts as metered.
                val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                val isNotMetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                // Worked cases: Wi-Fi with NOT_METERED gives false, cellular with NOT_METERED
                // still gives true, and Wi-Fi without NOT_METERED gives true.
                isCellular || !isNotMetered
            }
        } catch (e: Exception) {
            DebugLog.add("NetworkType", "isMetered threw: ${e.message}")
            false
        }
    }

    fun registerCallback(
        context: Context,
        onChange: (isMetered: Boolean) -> Unit,
    ): ConnectivityManager.NetworkCallback? {
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
                ?: return null

        // All three overrides ignore their network and capabilities arguments and query the active
        // network again, so onChange always receives the state of the current default network.
        // Exceptions thrown by isMetered or by onChange itself are discarded.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                try {
                    onChange(isMetered(context))
                } catch (_: Exception) {
                }
            }

            override fun onLost(network: Network) {
                try {
                    onChange(isMetered(context))
                } catch (_: Exception) {
                }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                try {
                    onChange(isMetered(context))
                } catch (_: Exception) {
                }
            }
        }

        // If registering on the default network throws, the method retries with a request for any
        // network offering INTERNET. It returns null only when both registrations throw.
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
            return callback
        } catch (e: Exception) {
            DebugLog.add("NetworkType", "registerDefaultNetworkCallback failed: ${e.message}")
            try {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                connectivityManager.registerNetworkCallback(request, callback)
                return callback
            } catch (e2: Exception) {
                DebugLog.add("NetworkType", "registerNetworkCallback also failed: ${e2.message}")
            }
        }
        return null
    }

    fun unregisterCallback(
        context: Context,
        callback: ConnectivityManager.NetworkCallback?,
    ) {
        // A null callback, such as the result of a failed registerCallback, does nothing. An
        // exception from unregistering, for example for a callback that was never registered, is
        // logged and ignored.
        val cb = callback ?: return
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
                ?: return
        try {
            connectivityManager.unregisterNetworkCallback(cb)
        } catch (e: Exception) {
            DebugLog.add("NetworkType", "unregisterNetworkCallback ignored: ${e.message}")
        }
    }
}
