/*
 * Runs SyncWorker.doWork directly through TestListenableWorkerBuilder, using the app's real
 * container and the Host gateway. It checks the returned Result in three session states: no
 * session, a freshly signed-up account, and a session whose tokens the gateway refuses. The
 * signed-in case confirms the upload from a second client through OtherDevice.
 */
package com.prilalio.nav.sync

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.remote.Auth
import com.prilalio.nav.domain.model.AuthResult
import com.prilalio.nav.domain.model.AuthUser
import com.prilalio.nav.domain.model.SavedPlace
import com.prilalio.stubs.host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    private val app = ApplicationProvider.getApplicationContext<PrilalioApp>()

    /**
     * Builds a new worker on each call and blocks until doWork returns.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    @Test
    fun signedOutSucceedsWithoutSyncing() {
        assertEquals(Result.success(), work())
    }

    @Test
    fun signedInSucceedsAfterASync() {
        // nanoTime makes the address unique, so signUp never meets an account created by an
        // earlier run against the same gateway.
        val email = "worker-${System.nanoTime()}@example.com"
        runBlocking {
            // getOrThrow fails the test at once if sign-up fails.
            app.container.accountRepository.signUp(email, "pw", null).getOrThrow()
            app.container.placesRepository.save(SavedPlace(label = "Home", name = "Rumah", lat = 3.1, lon = 101.7))
        }
        assertEquals(Result.success(), work())
        // Read through another client of the same account, the place saved only locally must be on
        // the server after one doWork.
        assertEquals(listOf("Home"), OtherDevice(email, "pw").pull().savedPlaces.map { it.label })
    }

    @Test
    fun aGatewayRefusalIsRetried() {
        // A session for user 99 with "revoked" tokens makes the gateway refuse, and the worker
        // answers with retry instead of failure.
        Auth.saveSession(AuthResult(AuthUser(99, "gone@example.com", null), "revoked", "revoked"))
        assertEquals(Result.retry(), work())
    }
}
