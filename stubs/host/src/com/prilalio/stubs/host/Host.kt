// The host's part of a run under Robolectric, done before the app starts: the stand-in for the
// device's keystore is registered, the gateway replacement is started on 127.0.0.1, and the app's
// `gateway.url` setting points at it. Used by the tests and by the start command, which also use
// its device helpers: a GPS fix as the location service would give it, and a ready TTS engine.
package com.prilalio.stubs.host

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModelProvider
import com.prilalio.nav.GpsMonitor
import com.prilalio.stubs.gateway.GatewayServer
import com.prilalio.stubs.keystore.FakeAndroidKeyStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

object Host {
    /** The gateway replacement, started once per class loader (one per Robolectric sandbox). */
    val gateway: GatewayServer by lazy { GatewayServer().also { it.start() } }

    /** Call before the app starts, e.g. from a test class's @BeforeClass. */
    @JvmStatic
    fun prepare() {
        FakeAndroidKeyStore.install()
        System.setProperty("gateway.url", gateway.baseUrl)
    }

    /**
     * Call before each start of the app after the first in one JVM (e.g. in each test): on a device
     * every start is a new process, but here AndroidX's process-wide AndroidViewModelFactory would
     * keep the first Application, and with it that app's database, for every later view model.
     * Nor has a new process a last fix, which GpsMonitor would keep from an earlier start.
     */
    @JvmStatic
    fun freshProcess() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        GpsMonitor::class.java.getDeclaredField("lastFix").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The location permission granted, the GPS provider on, and a fresh fix at [lat]/[lon] with
     * [accuracy] metres and a [speed] in m/s delivered to the app's listeners (and kept as the last
     * known one).
     */
    @JvmStatic
    @JvmOverloads
    fun gpsFix(lat: Double, lon: Double, accuracy: Float = 5f, speed: Float = 0f) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lon
                this.accuracy = accuracy
                this.speed = speed
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        ShadowLooper.idleMainLooper()
    }

    /** Completes the start-up of the TTS engine the app made, if any: Robolectric never calls onInit itself. */
    @JvmStatic
    fun ttsReady() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
    }
}
