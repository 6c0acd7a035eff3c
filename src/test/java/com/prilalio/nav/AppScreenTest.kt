package com.prilalio.nav

import android.view.View
import android.widget.Checkable
import android.widget.TextView
import com.prilalio.nav.ui.UiState
import com.prilalio.stubs.host.Host
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** MainActivity driven as a user drives it, against the gateway replacement. */
abstract class AppScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    protected lateinit var controller: ActivityController<MainActivity>
    protected val a: MainActivity get() = controller.get()
    protected val s: UiState get() = a.vm.state.value

    /** Starts the app as a device starts a new process, after whatever the host gives it first (a fix, engines…). */
    protected fun launch() {
        Host.freshProcess()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After fun stop() { controller.pause().stop().destroy() }

    /** Runs the main looper, its clock moving on, until [done] holds; the gateway answers on other threads. */
    protected fun await(done: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out; state: $s")
    }

    protected fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!
    protected fun tap(id: Int) = tap(v<View>(id))
    /** A tap; a button must have handled it (a switch or toggle reports through its checked listener instead). */
    protected fun tap(view: View) {
        val handled = view.performClick()
        if (view !is Checkable) assertTrue(handled)
        ShadowLooper.idleMainLooper()
    }
    protected fun text(id: Int) = v<TextView>(id).text.toString()
    protected fun shown(id: Int) = a.findViewById<View>(id)?.isShown == true
}
