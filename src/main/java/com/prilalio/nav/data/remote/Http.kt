/*
 * Runs gateway requests through one OkHttp client. Its interceptor attaches the current bearer
 * token, and its authenticator, on a 401, asks the AuthBridge to refresh and retries with the new
 * token. Both read authBridge on every call, so Auth.init can install it after the client is
 * built. get and post share request, which runs the blocking call on the IO dispatcher and turns
 * non-2xx replies and transport errors into GatewayException.
 */
package com.prilalio.nav.data.remote

import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Shared OkHttp [Transport]. Suspend, and dispatches on Dispatchers.IO,
 * so callers need no extra wrapping. Throws [GatewayException] on non-2xx codes
 * or transport failures.
 */
object Http : Transport {
    // Interceptor and Authenticator both consult this live, so the client needs
    // no rebuild. @Volatile: written at startup, read from OkHttp threads.
    @Volatile
    var authBridge: AuthBridge? = null

    // Adds the bearer token unless there is none, the request targets an /auth/
    // path, or it already carries its own Authorization header.
    private val bearerInterceptor = Interceptor { chain ->
        val original = chain.request()
        // Read per request, so a token refreshed or cleared since the last call takes effect at
        // once.
        val token = authBridge?.currentAccessToken()
        // Auth endpoints go out without a bearer, and an Authorization header the caller already
        // set is never overwritten.
        if (token == null || isAuthPath(original.url.encodedPath) || original.header("Authorization") != null) {
            chain.proceed(original)
        } else {
            chain.proceed(
                original.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build(),
            )
        }
    }

    /**
     * Returning null makes OkHttp hand the 401 back, and request then turns it into a
     * GatewayException. A retried request that also gets a 401 comes back here and triggers
     * another refresh attempt.
     */
    private val reauthenticator = Authenticator { _, response ->
        val req = response.request
        // Never refresh on an /auth/ path, and never replace a request that
        // carried no Authorization header.
        if (isAuthPath(req.url.encodedPath) || req.header("Authorization") == null) return@Authenticator null
        val bridge = authBridge ?: return@Authenticator null
        // refreshBlocking runs on this OkHttp thread and holds it until the refresh call finishes
        // or fails.
        if (!bridge.refreshBlocking()) return@Authenticator null
        // After a successful refresh the new token is read back from the bridge, since
        // refreshBlocking returns only a flag.
        val newToken = bridge.currentAccessToken() ?: return@Authenticator null
        req.newBuilder().header("Authorization", "Bearer $newToken").build()
    }

    /**
     * Added with addInterceptor, the bearer step runs once per call, ahead of OkHttp's retry and
     * follow-up handling, so the authenticator's retried request keeps the header it set.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(bearerInterceptor)
        .authenticator(reauthenticator)
        .build()

    internal val JSON = "application/json; charset=utf-8".toMediaType()

    // No bearer interceptor, no authenticator.
    private val authOnlyClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Requests on this client get no bearer header and no refresh on 401; the caller must set any
     * credentials itself.
     */
    internal fun authClient(): OkHttpClient = authOnlyClient

    /**
     * This is a substring test, so any path containing /auth/ anywhere, such as /v1/auth/refresh,
     * counts.
     */
    private fun isAuthPath(encodedPath: String): Boolean = encodedPath.contains("/auth/")

    override suspend fun get(url: String): String = request(url) { it.get() }

    override suspend fun post(url: String, body: String): String = request(url) {
        it.post(body.toRequestBody(JSON))
    }

    private suspend fun request(url: String, configure: (Request.Builder) -> Request.Builder): String =
        withContext(Dispatchers.IO) {
            // execute blocks an IO thread for the whole exchange. Cancelling the coroutine cancels
            // the call, which makes execute throw; resuming an already cancelled continuation has
            // no effect.
            suspendCancellableCoroutine { cont ->
                val call = client.newCall(configure(Request.Builder().url(url)).build())
                cont.invokeOnCancellation { call.cancel() }
                try {
                    // The body is read before the status check so that an error reply can supply
                    // its detail message.
                    call.execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        if (!resp.isSuccessful) {
                            // For example, a 404 whose body has no usable detail yields the
                            // message HTTP 404 on followed by the requested URL.
                            cont.resumeWithException(
                                GatewayException(messageFrom(text) ?: "HTTP ${resp.code} on $url"),
                            )
                        } else {
                            cont.resume(text)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including a transport failure, reaches the caller as a
                    // GatewayException carrying its message, or network error when it has none.
                    cont.resumeWithException(
                        if (e is GatewayException) e else GatewayException(e.message ?: "network error"),
                    )
                }
            }
        }

    /** Prefer the gateway's `detail` field for a human-readable error. */
    private fun messageFrom(body: String): String? = runCatching {
        // A non-JSON body makes JSONObject throw and runCatching turns that into null. A blank or
        // absent detail also gives null, so the caller falls back to the status-code message.
        JSONObject(body).optString("detail").ifBlank { null }
    }.getOrNull()
}
