package com.prilalio.nav

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Joins [GpsMonitor] to the platform LocationManager: updates from the GPS and network providers
 * that exist and are on. Callers check the location permission first.
 */
object LocationBridge {

    private const val MIN_TIME_MS = 1_000L

    @SuppressLint("MissingPermission")
    fun start(context: Context, listener: LocationListener) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider in lm.allProviders && lm.isProviderEnabled(provider)) {
                lm.requestLocationUpdates(provider, MIN_TIME_MS, 0f, listener, Looper.getMainLooper())
            }
        }
    }

    fun stop(context: Context, listener: LocationListener) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm.removeUpdates(listener)
    }
}
