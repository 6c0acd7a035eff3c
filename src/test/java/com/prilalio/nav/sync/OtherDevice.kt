/*
 * Acts as a second client of one account against the Host gateway. It signs up or logs in once
 * during construction and keeps the returned access token. Every later GatewayApi request goes
 * through its own OkHttp client with that token as a bearer header. push and pull wrap the sync
 * calls in runBlocking, so tests can call them without a coroutine.
 */
package com.prilalio.nav.sync

import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.data.remote.Transport
import com.prilalio.nav.domain.model.SavedPlaceSync
import com.prilalio.nav.domain.model.SettingSync
import com.prilalio.nav.domain.model.SyncSnapshot
import com.prilalio.stubs.host.Host
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A second device of the same user, talking to the gateway replacement through its own client. */
class OtherDevice(email: String, password: String, signUp: Boolean = false) {
    /**
     * Stays null until init completes, so the sign-in request itself goes out without an
     * Authorization header.
     */
    private var token: String? = null
    private val client = OkHttpClient()
    private val api = GatewayApi(Host.gateway.baseUrl, object : Transport {
        override suspend fun get(url: String) = call(Request.Builder().url(url))
        override suspend fun post(url: String, body: String) = call(Request.Builder().url(url).post(body.toRequestBody()))
    })

    /**
     * Executes synchronously on the calling thread, throws with the HTTP status from check on any
     * unsuccessful reply, and closes the response through use.
     */
    private fun call(b: Request.Builder): String {
        token?.let { b.header("Authorization", "Bearer $it") }
        client.newCall(b.build()).execute().use { r ->
            check(r.isSuccessful) { "HTTP ${r.code}" }
            return r.body!!.string()
        }
    }

    init {
        // Runs after the field initializers above it, so client and api already exist.
        token = runBlocking { if (signUp) api.signup(email, password, null) else api.login(email, password) }.accessToken
    }

    fun push(places: List<SavedPlaceSync> = emptyList(), settings: List<SettingSync> = emptyList()): SyncSnapshot =
        runBlocking { api.syncPush(null, places, emptyList(), settings) }

    fun pull(): SyncSnapshot = runBlocking { api.syncPull(0) }
}
