// The start command's launcher (not a test: its name keeps it out of `mvn test`). It does the
// host's part of starting the app on a device and no more: the gateway replacement and the keystore
// stand-in (Host.prepare), the location permission and a GPS fix at -Dstart.lat/-Dstart.lon, the
// TTS engine's start-up; then it launches MainActivity, lets it settle, and writes a screenshot of
// the home screen to target/start-home.png.
package com.prilalio.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import com.prilalio.nav.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()

        /** Seconds of the app's own one-second ticks before the screenshot. */
        const val SETTLE_SECONDS = 4
    }

    @Test
    fun start() {
        val lat = System.getProperty("start.lat")?.toDoubleOrNull() ?: 3.1579
        val lon = System.getProperty("start.lon")?.toDoubleOrNull() ?: 101.7117
        Host.gpsFix(lat, lon)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.ttsReady()
        val activity = controller.get()
        // A few seconds of the app's own ticks, with the gateway's answers arriving in between.
        repeat(SETTLE_SECONDS) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Thread.sleep(300)
        }
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val out = File("target/start-home.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen at $lat,$lon: $out")
        controller.pause().stop().destroy()
    }
}
