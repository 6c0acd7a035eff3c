/*
 * Declares the token hooks that Http's interceptor and authenticator call, so Http never depends
 * on Auth's storage directly.
 */
package com.prilalio.nav.data.remote

/**
 * Supplies the session's access token to [Http] and refreshes it on demand.
 * [Http]'s authenticator calls [refreshBlocking] directly on OkHttp's threads
 * rather than via a coroutine.
 */
interface AuthBridge {
    fun currentAccessToken(): String?

    /** Blocking refresh on the calling thread; true when a new session was stored. */
    fun refreshBlocking(): Boolean
}
