package com.prilalio.nav.domain.repo

import com.prilalio.nav.domain.model.AuthUser

/**
 * Account / auth operations. Most methods return [Result] so the UI can
 * surface errors rather than crashing.
 */
interface AccountRepository {

    /**
     * The getters and signOut are synchronous; only network-style calls suspend and report errors
     * through Result.
     */
    fun isSignedIn(): Boolean

    fun email(): String?

    fun displayName(): String?

    suspend fun signUp(email: String, password: String, displayName: String?): Result<AuthUser>
    suspend fun signIn(email: String, password: String): Result<AuthUser>

    suspend fun refreshMe(): Result<AuthUser>

    fun signOut()
}
