package com.prilalio.nav

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import androidx.core.content.ContextCompat

/**
 * Watches the phone's location fix and reports its status.
 *
 * No fused location client — just LocationManager fixes that are recent
 * enough to trust, graded by their accuracy.
 */
object GpsMonitor {

    enum class Status { NO_PERMISSION, LOCATION_OFF, SEARCHING, WEAK, ACTIVE }

    /** A fix older than this is treated as "no signal" (stale cached fix). */
    private const val FRESH_MS = 30_000L

    /** Accuracy (metres, 1σ) at or below which the fix counts as good. */
    private const val GOOD_ACCURACY_M = 35f

    /** Receives updates while location is available so the cached fix stays current. */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            lastFix = location
            lastFixElapsed = SystemClock.elapsedRealtime()
        }
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Required by the interface on the minSdk this app targets.")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    @Volatile private var lastFix: Location? = null
    @Volatile private var lastFixElapsed = 0L
    @Volatile private var started = false

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Starts or stops location updates depending on permission and provider state. */
    fun update(context: Context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either GPS or network being enabled counts as able to locate.
        val canLocate = hasPermission(context) &&
            (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        try {
            when {
                // The started flag keeps the listener from being registered twice across repeated
                // update() calls.
                canLocate && !started -> {
                    LocationBridge.start(context, listener)
                    started = true
                }
                !canLocate && started -> {
                    LocationBridge.stop(context, listener)
                    started = false
                }
            }
        } catch (_: SecurityException) {
            // Permission can be revoked between the check and the call; clearing the flag lets the
            // next update() retry.
            started = false
        }
    }

    /** Detach the listener — idempotent, safe to call when nothing is subscribed. */
    fun stop(context: Context) {
        if (!started) return
        try {
            LocationBridge.stop(context, listener)
        } catch (_: Exception) {
        }
        started = false
    }

    fun status(context: Context): Status {
        if (!hasPermission(context)) return Status.NO_PERMISSION
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!locationOn) return Status.LOCATION_OFF
        val fix = bestFix(context, lm) ?: return Status.SEARCHING
        // A fix at 35 m reports ACTIVE; at 36 m it reports WEAK.
        return if (fix.accuracy <= GOOD_ACCURACY_M) Status.ACTIVE else Status.WEAK
    }

    private fun bestFix(context: Context, lm: LocationManager): Location? {
        val live = lastFix
        // Freshness of the listener fix is measured on the monotonic clock, so wall-clock changes
        // don't affect it. A fix received 20 s ago is used; one from 31 s ago is not.
        if (live != null && SystemClock.elapsedRealtime() - lastFixElapsed <= FRESH_MS) return live
        if (!hasPermission(context)) return null
        // Providers are tried in this order and the first fresh fix wins, even if a later provider
        // has a more accurate one.
        return freshKnown(lm, LocationManager.GPS_PROVIDER)
            ?: freshKnown(lm, LocationManager.NETWORK_PROVIDER)
            ?: freshKnown(lm, LocationManager.PASSIVE_PROVIDER)
    }

    private fun freshKnown(lm: LocationManager, provider: String): Location? {
        // Only providers the device lists are queried.
        if (provider !in lm.allProviders) return null
        val l = try {
            lm.getLastKnownLocation(provider)
        } catch (_: SecurityException) {
            null
        } ?: return null
        // Location.time is wall-clock milliseconds, so this age check uses currentTimeMillis. A
        // cached fix stamped 40 s ago is rejected.
        return if (System.currentTimeMillis() - l.time <= FRESH_MS) l else null
    }

    /** True when there is a usable (recent and at-least-weak) fix right now. */
    fun hasUsableFix(context: Context): Boolean {
        val s = status(context)
        return s == Status.ACTIVE || s == Status.WEAK
    }

    /**
     * The latest usable [Location] if there is one, else null — the same fix
     * quality gate [hasUsableFix] applies.
     */
    fun currentFix(context: Context): Location? {
        if (!hasUsableFix(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is looked up again here under the same freshness rules used by status().
        return bestFix(context, lm)
    }

    /**
     * Horizontal accuracy (metres, 1σ) of the current usable fix, or null when
     * there is no usable fix.
     */
    fun accuracyMeters(context: Context): Int? {
        val loc = currentFix(context) ?: return null
        // Truncated toward zero, so 12.9 m is reported as 12.
        return loc.accuracy.toInt()
    }
}
