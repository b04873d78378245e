/*
 * Registers a receiver for connectivity broadcasts and tells whether the active network has a
 * usable transport, both as a function and as a property.
 */
package com.jaltanor.android.utils

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import com.jaltanor.android.App
import com.jaltanor.android.widget.NetworkChangeReceiver

object NetworkUtils {

    /**
     * Each call registers a new receiver instance with the given context.
     */
    fun initNetworkChangeReceiver(context: Context) {
        val networkChangeReceiver = NetworkChangeReceiver()
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        context.registerReceiver(networkChangeReceiver, intentFilter)
    }

    fun isAvailable(): Boolean {
        // Checks whether the active network has a usable transport
        var result = false
        val connectivityManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (connectivityManager is ConnectivityManager) {
            // No active network, or no capabilities for it, gives false.
            val currentNetwork = connectivityManager.activeNetwork
            currentNetwork?.let {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(it) ?: return false
                // Wi-Fi, cellular, Ethernet and Bluetooth count; a network with only a VPN or
                // another transport gives false.
                if (
                    networkCapabilities.hasTransport(TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                        TRANSPORT_CELLULAR
                    ) || networkCapabilities.hasTransport(TRANSPORT_ETHERNET) || networkCapabilities.hasTransport(
                        TRANSPORT_BLUETOOTH
                    )
                ) {
                    result = true
                }
            }
        }

        return result
    }

    /**
     * The property and the function would both compile to isAvailable(), so the getter is renamed
     * for the JVM. Kotlin callers get the same result either way.
     */
    @get:JvmName("isAvailableValue") val isAvailable: Boolean get() = isAvailable()
}
