// Stand-in replacement for the app's gateway server, for tests and local runs: a plain in-memory
// sign-in service (opaque random tokens) and the per-user last-write-wins sync store.
package com.prilalio.stubs.gateway

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** An error reply: status [code] with body {"detail": detail}. */
class HttpError(val code: Int, val detail: String) : Exception(detail)

class Accounts(private val clock: () -> Long, @Volatile var accessTokenTtlMillis: Long) {

    private class User(val id: Long, val email: String, val salt: String, val passwordHash: String) {
        var displayName: String? = null
        var avatarUrl: String? = null
        var vehicleType: String? = null
        var profileUpdatedAt = 0L
        val saved = HashMap<String, Row>()
        val recents = HashMap<String, Row>()
        val settings = HashMap<String, Row>()
    }

    /** One synced row: its key, its fields as sent (minus the key), updatedAt and deleted. */
    private class Row(val fields: JSONObject, val updatedAt: Long, val deleted: Boolean)

    private class Access(val userId: Long, var expiresAt: Long)

    private val random = SecureRandom()
    private val usersByEmail = HashMap<String, User>()
    private val usersById = HashMap<Long, User>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, Long>()
    private var nextUserId = 1L

    // --- sign-in ------------------------------------------------------------------------------

    @Synchronized
    fun signup(body: JSONObject): JSONObject {
        val email = Json.reqString(body, "email").trim()
        val password = Json.reqString(body, "password")
        if (!email.contains('@') || email.startsWith('@') || email.endsWith('@')) throw HttpError(400, "Invalid email")
        if (password.isEmpty()) throw HttpError(400, "Password must not be empty")
        val key = email.lowercase()
        if (usersByEmail.containsKey(key)) throw HttpError(409, "Email already registered")
        val salt = token(12)
        val user = User(nextUserId++, email, salt, hash(salt, password))
        user.displayName = Json.optString(body, "displayName")?.trim()?.takeIf { it.isNotEmpty() }
        user.profileUpdatedAt = clock()
        usersByEmail[key] = user
        usersById[user.id] = user
        return session(user)
    }

    @Synchronized
    fun login(body: JSONObject): JSONObject {
        val email = Json.reqString(body, "email").trim()
        val password = Json.reqString(body, "password")
        val user = usersByEmail[email.lowercase()]
        if (user == null || user.passwordHash != hash(user.salt, password)) throw HttpError(401, "Invalid email or password")
        return session(user)
    }

    /** Rotates the pair: the refresh token used is spent and a new access + refresh pair issued. */
    @Synchronized
    fun refresh(body: JSONObject): JSONObject {
        val rt = Json.optString(body, "refreshToken") ?: Json.optString(body, "refresh_token")
            ?: throw HttpError(400, "refreshToken is required")
        val userId = refreshTokens.remove(rt) ?: throw HttpError(401, "Invalid refresh token")
        val user = usersById[userId] ?: throw HttpError(401, "Invalid refresh token")
        return tokens(user)
    }

    @Synchronized
    fun me(userId: Long): JSONObject = userJson(usersById[userId] ?: throw HttpError(401, "Not authenticated"))

    /** The user a bearer access token belongs to, or null when it is unknown or expired. */
    @Synchronized
    fun userFor(accessToken: String): Long? {
        val a = accessTokens[accessToken] ?: return null
        return if (clock() < a.expiresAt) a.userId else null
    }

    /** Makes every access token issued so far expired; refresh tokens keep working. */
    @Synchronized
    fun expireAccessTokens() {
        val now = clock()
        accessTokens.values.forEach { it.expiresAt = now }
    }

    private fun session(user: User): JSONObject = tokens(user).put("user", userJson(user))

    private fun tokens(user: User): JSONObject {
        val access = token(24)
        val refresh = token(32)
        accessTokens[access] = Access(user.id, clock() + accessTokenTtlMillis)
        refreshTokens[refresh] = user.id
        return JSONObject()
            .put("access_token", access)
            .put("refresh_token", refresh)
            .put("token_type", "bearer")
            .put("expires_in", accessTokenTtlMillis / 1000)
    }

    // A null displayName is left out: the app reads optString("displayName"), and a JSON null would
    // come back as the text "null".
    private fun userJson(u: User): JSONObject {
        val o = JSONObject().put("id", u.id).put("email", u.email)
        u.displayName?.let { o.put("displayName", it) }
        return o
    }

    private fun token(bytes: Int): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    private fun hash(salt: String, password: String): String =
        Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).toByteArray(Charsets.UTF_8)),
        )

    // --- sync ---------------------------------------------------------------------------------

    /**
     * Merges the pushed rows into the user's store and returns the whole merged snapshot. A row
     * replaces the stored one with the same key (placeId / query / key) when its updatedAt is newer,
     * or equal and it is a deletion. Deletions stay as rows with deleted:true.
     */
    @Synchronized
    fun syncPush(userId: Long, body: JSONObject): JSONObject {
        val user = usersById[userId] ?: throw HttpError(401, "Not authenticated")
        // Everything is validated before anything is merged, so a bad body changes nothing.
        val profile = body.optJSONObject("profile")
        if (body.has("profile") && !body.isNull("profile") && profile == null) throw HttpError(400, "profile must be an object")
        val saved = rows(body, "savedPlaces", "placeId", listOf("label", "name", "lat", "lon"))
        val recents = rows(body, "recentSearches", "query", listOf("name", "detail", "lat", "lon"))
        val settings = rows(body, "settings", "key", listOf("value"))

        if (profile != null) {
            val ts = Json.reqLong(profile, "updatedAt")
            if (ts > user.profileUpdatedAt) {
                user.profileUpdatedAt = ts
                if (profile.has("displayName")) user.displayName = Json.optString(profile, "displayName")
                if (profile.has("avatarUrl")) user.avatarUrl = Json.optString(profile, "avatarUrl")
                if (profile.has("vehicleType")) user.vehicleType = Json.optString(profile, "vehicleType")
            }
        }
        merge(user.saved, saved)
        merge(user.recents, recents)
        merge(user.settings, settings)
        return snapshot(user, Long.MIN_VALUE)
    }

    /** The rows (and profile) whose updatedAt is later than [since]. */
    @Synchronized
    fun syncPull(userId: Long, since: Long): JSONObject =
        snapshot(usersById[userId] ?: throw HttpError(401, "Not authenticated"), since)

    private fun rows(body: JSONObject, arrayKey: String, idKey: String, fields: List<String>): List<Pair<String, Row>> {
        if (!body.has(arrayKey) || body.isNull(arrayKey)) return emptyList()
        val arr = body.optJSONArray(arrayKey) ?: throw HttpError(400, "$arrayKey must be an array")
        return (0 until arr.length()).map { i ->
            val o = arr.optJSONObject(i) ?: throw HttpError(400, "$arrayKey[$i] must be an object")
            val id = Json.reqString(o, idKey)
            if (id.isBlank()) throw HttpError(400, "$arrayKey[$i].$idKey must not be blank")
            val copy = JSONObject().put(idKey, id)
            for (f in fields) copy.put(f, if (o.has(f)) o.get(f) else JSONObject.NULL)
            val deleted = o.opt("deleted")
            if (deleted != null && deleted != JSONObject.NULL && deleted !is Boolean) throw HttpError(400, "$arrayKey[$i].deleted must be a boolean")
            id to Row(copy, Json.reqLong(o, "updatedAt"), deleted == true)
        }
    }

    private fun merge(store: HashMap<String, Row>, incoming: List<Pair<String, Row>>) {
        for ((key, row) in incoming) {
            val cur = store[key]
            if (cur == null || row.updatedAt > cur.updatedAt || row.updatedAt == cur.updatedAt && row.deleted && !cur.deleted) {
                store[key] = row
            }
        }
    }

    private fun snapshot(user: User, since: Long): JSONObject {
        val out = JSONObject().put("serverTs", clock())
        if (user.profileUpdatedAt > since) {
            val p = JSONObject().put("updatedAt", user.profileUpdatedAt)
            user.displayName?.let { p.put("displayName", it) }
            user.avatarUrl?.let { p.put("avatarUrl", it) }
            user.vehicleType?.let { p.put("vehicleType", it) }
            out.put("profile", p)
        }
        out.put("savedPlaces", rowsJson(user.saved, since))
        out.put("recentSearches", rowsJson(user.recents, since))
        out.put("settings", rowsJson(user.settings, since))
        return out
    }

    private fun rowsJson(store: Map<String, Row>, since: Long): JSONArray {
        val arr = JSONArray()
        store.values.filter { it.updatedAt > since }.sortedBy { it.updatedAt }.forEach { r ->
            val o = JSONObject(r.fields.toString())
            o.put("updatedAt", r.updatedAt).put("deleted", r.deleted)
            arr.put(o)
        }
        return arr
    }
}

/** Strict readers for request bodies: a missing or wrongly typed field is a 400. */
object Json {
    fun reqString(o: JSONObject, k: String): String =
        o.opt(k) as? String ?: throw HttpError(400, "$k is required and must be a string")

    fun optString(o: JSONObject, k: String): String? = o.opt(k) as? String

    fun reqDouble(o: JSONObject, k: String): Double {
        val v = (o.opt(k) as? Number)?.toDouble() ?: throw HttpError(400, "$k is required and must be a number")
        if (!v.isFinite()) throw HttpError(400, "$k must be finite")
        return v
    }

    fun reqLong(o: JSONObject, k: String): Long =
        (o.opt(k) as? Number)?.toLong() ?: throw HttpError(400, "$k is required and must be a number")

    fun lat(o: JSONObject, k: String = "lat"): Double =
        reqDouble(o, k).also { if (it < -90.0 || it > 90.0) throw HttpError(400, "$k out of range") }

    fun lon(o: JSONObject, k: String = "lon"): Double =
        reqDouble(o, k).also { if (it < -180.0 || it > 180.0) throw HttpError(400, "$k out of range") }
}
