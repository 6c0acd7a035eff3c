/*
 * Bridges gateway auth calls to the shared Auth session. Sign-in and sign-up store the returned
 * session before handing back its user, refreshMe only updates the stored display name, and the
 * synchronous getters read Auth directly.
 */
package com.prilalio.nav.data.repository

import com.prilalio.nav.data.remote.Auth
import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.domain.model.AuthUser
import com.prilalio.nav.domain.repo.AccountRepository

/**
 * Exposes the session held by [Auth] as domain data. Failures of the gateway calls are returned
 * as failed [Result]s.
 */
class AccountRepositoryImpl(private val api: GatewayApi) : AccountRepository {

    override fun isSignedIn(): Boolean = Auth.signedIn
    override fun email(): String? = Auth.email
    override fun displayName(): String? = Auth.displayName

    override suspend fun signIn(email: String, password: String): Result<AuthUser> = runCatching {
        // Only the email is trimmed; the password is sent exactly as typed.
        val s = api.login(email.trim(), password)
        // Runs only after login returns, so a thrown login error leaves the stored session
        // untouched.
        Auth.saveSession(s)
        s.user
    }

    override suspend fun signUp(email: String, password: String, displayName: String?): Result<AuthUser> = runCatching {
        val s = api.signup(email.trim(), password, displayName)
        Auth.saveSession(s)
        s.user
    }

    override suspend fun refreshMe(): Result<AuthUser> = runCatching {
        val u = api.me()
        // Only the display name is copied; the stored email is left as it was.
        Auth.updateDisplayName(u.displayName)
        u
    }

    override fun signOut() = Auth.signOut()
}
