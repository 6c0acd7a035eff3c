/*
 * Two Robolectric tests of start-up. The first checks the application object: its container, the
 * auth bridge and the periodic sync. The second checks the account screen's switch between sign-in
 * and sign-up, and its check for empty fields.
 */
package com.prilalio.nav

import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.button.MaterialButton
import com.prilalio.nav.data.remote.Auth
import com.prilalio.nav.data.remote.Http
import com.prilalio.stubs.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    @Test
    fun appBuildsItsContainerInitialisesAuthAndSchedulesTheSync() {
        val app = ApplicationProvider.getApplicationContext<PrilalioApp>()
        // The container is built once: two reads return the same object.
        assertSame(app.container, app.container)
        // Http's auth bridge is the Auth object.
        assertSame(Auth, Http.authBridge)
        // Exactly one periodic sync is queued under its unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("prilalio-sync-periodic").get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
    }

    @Test
    fun accountScreenSwitchesBetweenSignInAndSignUp() {
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val form = activity.findViewById<View>(R.id.authFormBox)
        val name = activity.findViewById<View>(R.id.nameField)
        val submit = activity.findViewById<MaterialButton>(R.id.btnSignIn)
        val toggle = activity.findViewById<MaterialButton>(R.id.btnToggleMode)
        // The screen opens in sign-in mode: the form shown, the signed-in box and the name field
        // hidden.
        assertEquals(View.VISIBLE, form.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.signedInBox).visibility)
        assertEquals(View.GONE, name.visibility)
        assertEquals(activity.getString(R.string.account_sign_in), submit.text.toString())

        toggle.performClick()
        assertEquals(View.VISIBLE, name.visibility)
        assertEquals(activity.getString(R.string.account_create_account), submit.text.toString())
        assertEquals(activity.getString(R.string.account_switch_to_signin), toggle.text.toString())

        // An empty form is refused on the screen, before any request.
        submit.performClick()
        ShadowLooper.idleMainLooper()
        val error = activity.findViewById<TextView>(R.id.accountError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(activity.getString(R.string.account_missing_fields), error.text.toString())

        // Switching back hides the name field, clears the error and leaves submit enabled.
        toggle.performClick()
        assertEquals(View.GONE, name.visibility)
        assertEquals(View.GONE, error.visibility)
        assertTrue(submit.isEnabled)
    }
}
