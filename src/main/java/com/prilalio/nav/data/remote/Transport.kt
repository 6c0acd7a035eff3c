package com.prilalio.nav.data.remote

/**
 * Minimal HTTP seam for the remote repositories: GET and POST returning the
 * response body.
 */
interface Transport {
    /**
     * Both calls suspend; the body comes back as text, or null.
     */
    suspend fun get(url: String): String?
    suspend fun post(url: String, body: String): String?
}
