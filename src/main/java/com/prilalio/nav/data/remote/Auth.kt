/*
 * Holds the signed-in session in a TokenStore and exposes it to Http through AuthBridge. init must
 * run first: until then store is null, so every getter returns null or false, refresh fails, and
 * the session writers do nothing. Http's authenticator calls refreshBlocking, which posts the
 * stored refresh token on its own client. On success it rewrites the store with the new token pair
 * and keeps the user id, email and display name.
 */
package com.prilalio.nav.data.remote

import android.content.Context
import com.prilalio.nav.data.local.TokenStore
import com.prilalio.nav.domain.model.AuthResult
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Auth : AuthBridge {
    private var store: TokenStore? = null

    // The gateway's base URL, handed in by init.
    private var baseUrl: String = ""

    private val JSON = "application/json; charset=utf-8".toMediaType()

    // Plain client for the refresh call: no bearer interceptor, no authenticator.
    private val refreshClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Creates the token store and registers this object as [Http]'s auth bridge,
     * so Http only reaches it through the [AuthBridge] interface.
     */
    fun init(context: Context, gatewayUrl: String) {
        store = TokenStore(context)
        baseUrl = gatewayUrl
        // Until this runs, Http's bridge is null and its requests go out with no bearer header and
        // no refresh on 401.
        Http.authBridge = this
    }

    /** Whether the token store reports a signed-in session. */
    val signedIn: Boolean get() = store?.signedIn == true

    /** The signed-in email, or null when signed out. */
    val email: String? get() = store?.email

    /** The signed-in display name, or null when unset or signed out. */
    val displayName: String? get() = store?.displayName?.takeIf { it.isNotBlank() }

    /** The access token, or null when signed out. */
    override fun currentAccessToken(): String? =
        store?.takeIf { it.signedIn }?.accessToken

    // Exchanges the stored refresh token for a new token pair; any failure reads as false.
    override fun refreshBlocking(): Boolean = synchronized(this) {
        // The lock on this object runs concurrent refreshes from several OkHttp threads one after
        // another rather than at once. With no store or no stored refresh token, no request is
        // sent.
        val current = store ?: return false
        val refreshToken = current.refreshToken ?: return false
        val req = Request.Builder()
            .url("$baseUrl/auth/refresh")
            .post(
                JSONObject().put("refreshToken", refreshToken).toString()
                    .toRequestBody(JSON),
            )
            .build()
        try {
            // use closes the response on every path out of the block, including the early false
            // returns.
            refreshClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                // A missing body becomes an empty string, which JSONObject rejects with an
                // exception that the catch below turns into false.
                val body = JSONObject(resp.body?.string().orEmpty())
                val access = body.optString("access_token")
                val refresh = body.optString("refresh_token")
                // optString gives an empty string for an absent key, so a reply lacking either
                // token counts as failure and leaves the stored session untouched.
                if (access.isBlank() || refresh.isBlank()) return false
                val saved = store ?: return false
                // Only the two tokens change. The identity fields are copied from the stored
                // session, and a null email is written as an empty string.
                saved.saveSession(
                    accessToken = access,
                    refreshToken = refresh,
                    userId = saved.userId,
                    email = saved.email.orEmpty(),
                    displayName = saved.displayName,
                )
                return true
            }
        } catch (t: Throwable) {
            // IOException, SocketException, DNS failure, etc. — any OkHttp
            // transport failure still needs to surface as "refresh failed",
            // not a raw crash, since we're inside OkHttp's Authenticator call.
            return false
        }
    }

    /** Persist a completed sign-in. */
    fun saveSession(result: AuthResult) {
        // Does nothing before init; every field is taken unchanged from the sign-in result.
        store?.saveSession(
            accessToken = result.accessToken,
            refreshToken = result.refreshToken,
            userId = result.user.id,
            email = result.user.email,
            displayName = result.user.displayName,
        )
    }

    fun updateDisplayName(name: String?) {
        // Storing null or a blank name makes displayName report null.
        store?.displayName = name
    }

    /** Drop the session (sign out). */
    fun signOut() {
        // Once the store reports signed out, currentAccessToken returns null and Http sends
        // requests without a bearer header.
        store?.clearSession()
    }
}
