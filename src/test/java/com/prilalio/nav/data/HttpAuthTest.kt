/*
 * Tests token refresh end to end: it signs up a new account, syncs once, has the gateway
 * replacement expire access tokens, then syncs again. The second sync must still succeed after the
 * expiry, the stored access token must have changed, and the account must stay signed in.
 */
package com.prilalio.nav.data

import androidx.test.core.app.ApplicationProvider
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.local.TokenStore
import com.prilalio.stubs.host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Http's bearer header and its 401 → Auth.refreshBlocking → retry path, through a sync. */
@RunWith(RobolectricTestRunner::class)
class HttpAuthTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    private val app = ApplicationProvider.getApplicationContext<PrilalioApp>()
    private val c = app.container

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() = runBlocking {
        // nanoTime keeps the address unique, so the sign-up cannot clash with an account already
        // on the gateway.
        val email = "refresh-${System.nanoTime()}@example.com"
        assertTrue(c.accountRepository.signUp(email, "pw", null).isSuccess)
        assertTrue(c.syncManager.sync())
        // A new TokenStore reads the stored token after each sync.
        val oldToken = TokenStore(app).accessToken
        Host.gateway.expireAccessTokens()
        assertTrue(c.syncManager.sync())
        val newToken = TokenStore(app).accessToken
        assertNotEquals(oldToken, newToken)
        assertTrue(c.accountRepository.isSignedIn())
    }
}
