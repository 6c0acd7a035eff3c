/*
 * Maps the app's domain models to and from the navigation gateway's JSON. Each public suspend
 * method builds a URL from baseUrl (and, for POSTs, a JSON body), sends it through transport.get
 * or transport.post, and parses the returned text with org.json into models through the private
 * helpers near the bottom. No state is kept beyond baseUrl and transport, so calls do not depend
 * on each other's order. Failure handling differs by method: reverse, poiDetail, confirmReport,
 * rejectReport and nearbyTraffic turn exceptions into null, false or an empty list, while the rest
 * let transport or parsing exceptions reach the caller.
 */
package com.prilalio.nav.data.remote

import com.prilalio.nav.domain.model.AuthResult
import com.prilalio.nav.domain.model.AuthUser
import com.prilalio.nav.domain.model.Capabilities
import com.prilalio.nav.domain.model.Eta
import com.prilalio.nav.domain.model.EtaConfidence
import com.prilalio.nav.domain.model.Lane
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.PoiDetail
import com.prilalio.nav.domain.model.ProfileSync
import com.prilalio.nav.domain.model.RecentSync
import com.prilalio.nav.domain.model.RoadStatus
import com.prilalio.nav.domain.model.Route
import com.prilalio.nav.domain.model.RouteHazard
import com.prilalio.nav.domain.model.RoutePlan
import com.prilalio.nav.domain.model.RouteStep
import com.prilalio.nav.domain.model.SavedPlaceSync
import com.prilalio.nav.domain.model.SearchResults
import com.prilalio.nav.domain.model.SettingSync
import com.prilalio.nav.domain.model.SyncSnapshot
import com.prilalio.nav.domain.model.TrafficReport
import com.prilalio.nav.domain.traffic.NearbyTraffic

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the navigation gateway.
 */
class GatewayApi(
    val baseUrl: String = "https://api.navgateway.example/v1",
    private val transport: Transport = Http,
) {
    /**
     * Not wrapped in runCatching, so a transport error, malformed JSON, or any result lacking
     * numeric lat/lon (toPoi uses getDouble) throws out of search.
     */
    suspend fun search(query: String, near: LatLng?, limit: Int = 10, country: String = "my", category: String? = null): SearchResults {
        val url = buildString {
            append(baseUrl).append("/geocode/search?")
            // A blank query omits q entirely, so a category-only search is possible; the trailing
            // "&" is always followed by limit, so the URL never ends in "&".
            if (query.isNotBlank()) append("q=").append(enc(query)).append("&")
            if (category != null) append("category=").append(enc(category)).append("&")
            append("limit=").append(limit).append("&country=").append(enc(country))
            // Coordinates use Double's plain toString without encoding. For example, query "kopi",
            // near null and the defaults give "/geocode/search?q=kopi&limit=10&country=my".
            if (near != null) append("&lat=").append(near.lat).append("&lon=").append(near.lon)
        }
        val body = transport.get(url)
        val obj = JSONObject(body)
        val arr = obj.optJSONArray("results") ?: JSONArray()
        val list = (0 until arr.length()).map { toPoi(arr.getJSONObject(it)) }
        // optString yields "" for a missing key and "null" for a JSON null, so both cases become a
        // null attribution.
        return SearchResults(list, obj.optString("attribution").takeIf { it.isNotBlank() && it != "null" })
    }

    /**
     * Any exception from the request, the JSON parse or toPoi's getDouble becomes null; the
     * country is always "my" here.
     */
    suspend fun reverse(lat: Double, lon: Double): Poi? = runCatching {
        val url = "$baseUrl/geocode/reverse?lat=$lat&lon=$lon&country=my"
        toPoi(JSONObject(transport.get(url)))
    }.getOrNull()

    /** POI enrichment (name, hours, website, phone, brand). Returns null on failure. */
    suspend fun poiDetail(lat: Double, lon: Double): PoiDetail? = runCatching {
        // The response's lat/lon fall back to the requested coordinates when the keys are absent.
        val url = "$baseUrl/poi/detail?lat=$lat&lon=$lon"
        val o = JSONObject(transport.get(url))
        PoiDetail(
            name = o.optString("name"),
            category = o.optString("category").takeIf { it.isNotBlank() && it != "null" },
            lat = o.optDouble("lat", lat),
            lon = o.optDouble("lon", lon),
            address = str(o, "address"),
            openingHours = str(o, "opening_hours"),
            website = str(o, "website"),
            phone = str(o, "phone"),
            brand = str(o, "brand"),
        )
    }.getOrNull()

    /**
     * id, name and detail default to "" when missing, but lat and lon are required: getDouble
     * throws if either is absent or not a number.
     */
    private fun toPoi(o: JSONObject) = Poi(
        id = o.optString("id"),
        name = o.optString("name"),
        detail = o.optString("detail"),
        category = o.optString("category").takeIf { it.isNotBlank() && it != "null" },
        lat = o.getDouble("lat"),
        lon = o.getDouble("lon"),
    )

    /** POST /v1/route */
    suspend fun route(from: LatLng, to: LatLng, mode: String, avoidTraffic: Boolean, alternates: Int): RoutePlan {
        val body = JSONObject()
            .put("from", JSONObject().put("lat", from.lat).put("lon", from.lon))
            .put("to", JSONObject().put("lat", to.lat).put("lon", to.lon))
            .put("mode", mode).put("avoidTraffic", avoidTraffic).put("alternates", alternates)
        // The request body carries from/to as {lat, lon} objects, unlike the [lon, lat] arrays in
        // the response.
        val resp = JSONObject(transport.post("$baseUrl/route", body.toString()))
        val routesArr = resp.optJSONArray("routes") ?: JSONArray()
        val routes = (0 until routesArr.length()).map { toRoute(routesArr.getJSONObject(it)) }
        val etaObj = resp.optJSONObject("eta") ?: JSONObject()
        // Without eta.minutes, the first route's durationMin is used, and 0.0 if there are no
        // routes; any confidence string other than "live" or "typical" maps to UNKNOWN.
        val eta = Eta(
            minutes = etaObj.optDouble("minutes", routes.firstOrNull()?.durationMin ?: 0.0),
            confidence = when (etaObj.optString("confidence")) {
                "live" -> EtaConfidence.LIVE
                "typical" -> EtaConfidence.TYPICAL
                else -> EtaConfidence.UNKNOWN
            },
        )
        return RoutePlan(routes, eta)
    }

    private fun toRoute(o: JSONObject): Route {
        // Gateway returns GeoJSON-style geometry; coordinate pairs are kept as received.
        val geom = o.optJSONObject("geometry")
        // Every coordinate entry must be an array of at least two numbers; otherwise getJSONArray
        // or getDouble throws and the whole route call fails.
        val coords = geom?.optJSONArray("coordinates") ?: JSONArray()
        val geometry = (0 until coords.length()).map { i ->
            val c = coords.getJSONArray(i); doubleArrayOf(c.getDouble(0), c.getDouble(1))
        }
        val stepsArr = o.optJSONArray("steps") ?: JSONArray()
        val steps = (0 until stepsArr.length()).map { s ->
            val so = stepsArr.getJSONObject(s)
            // Gateway `point` is [lon, lat]
            val pt = so.optJSONArray("point")
            // valid and active stay null when the key is missing or JSON null, so the caller can
            // tell "no data" apart from 0; a missing directions falls back to 0.
            val lanesArr = so.optJSONArray("lanes")
            val lanes = if (lanesArr != null) (0 until lanesArr.length()).map { li ->
                val lo = lanesArr.getJSONObject(li)
                Lane(lo.optInt("directions", 0),
                     if (lo.has("valid") && !lo.isNull("valid")) lo.optInt("valid") else null,
                     if (lo.has("active") && !lo.isNull("active")) lo.optInt("active") else null)
            } else emptyList()
            // isNull is true for both missing and JSON-null keys, giving -1. The later takeIf { it
            // > 0 } also turns 0, negative values or non-numeric text (optInt gives 0) into null.
            val exitNumRaw = if (so.isNull("exit_number")) -1 else so.optInt("exit_number")
            val speedRaw = if (so.isNull("speed_limit_kmh")) -1 else so.optInt("speed_limit_kmh")
            // The swap below turns point [101.7, 3.1] into LatLng(3.1, 101.7); a point shorter
            // than two elements becomes null.
            RouteStep(
                text = so.optString("text"),
                distanceM = so.optDouble("distance_m", 0.0),
                durationS = so.optDouble("duration_s", 0.0),
                maneuver = so.optString("maneuver", "step"),
                point = if (pt != null && pt.length() >= 2) LatLng(pt.getDouble(1), pt.getDouble(0)) else null,
                modifier = so.optString("modifier").takeIf { it.isNotBlank() },
                lanes = lanes,
                exitNumber = exitNumRaw.takeIf { it > 0 },
                control = optNull(so, "control"),
                shield = optNull(so, "shield"),
                speedLimitKmh = speedRaw.takeIf { it > 0 },
            )
        }
        // tollEstimateRm is null only when the key is absent or JSON null; hasToll is read
        // separately and is not derived from it.
        return Route(
            distanceM = o.optDouble("distance_m", 0.0),
            durationS = o.optDouble("duration_s", 0.0),
            coordinates = geometry,
            steps = steps,
            trafficAware = o.optBoolean("traffic_aware", false),
            hasToll = o.optBoolean("has_toll", false),
            tollEstimateRm = if (o.has("toll_estimate_rm") && !o.isNull("toll_estimate_rm"))
                o.optDouble("toll_estimate_rm") else null,
            hazards = parseHazards(o.optJSONArray("hazards")),
        )
    }

    /**
     * Each element must be a JSON object (getJSONObject throws otherwise). Missing fields default
     * to type "speed_bump", coordinates 0.0 and distance 0.0.
     */
    private fun parseHazards(arr: JSONArray?): List<RouteHazard> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val h = arr.getJSONObject(i)
            RouteHazard(
                type = h.optString("type", "speed_bump"),
                lat = h.optDouble("lat", 0.0),
                lon = h.optDouble("lon", 0.0),
                distanceM = h.optDouble("distance_m", 0.0),
                label = h.optString("label").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * The country is inserted unencoded; any flag missing from the response reads as false because
     * optBoolean defaults to false.
     */
    suspend fun capabilities(country: String = "my"): Capabilities {
        val o = JSONObject(transport.get("$baseUrl/capabilities?country=$country"))
        return Capabilities(
            country = o.optString("country", country),
            traffic = o.optBoolean("traffic"),
            transit = o.optBoolean("transit"),
            laneGuidance = o.optBoolean("laneGuidance"),
            trafficLightCountdown = o.optBoolean("trafficLightCountdown"),
            evCharging = o.optBoolean("evCharging"),
            offline = o.optBoolean("offline"),
            poiDetail = o.optBoolean("poiDetail"),
            trafficLanes = o.optBoolean("trafficLanes"),
            trafficLive = o.optBoolean("trafficLive"),
            speedLimits = o.optBoolean("speedLimits"),
            hazards = o.optBoolean("hazards"),
        )
    }

    // --- live traffic community reports ---------------------------------

    /** POST /v1/reports — returns the new report id. */
    suspend fun report(rtype: String, lat: Double, lon: Double, deviceHash: String): Long {
        val body = JSONObject().put("type", rtype).put("lat", lat).put("lon", lon).put("device_hash", deviceHash)
        val o = JSONObject(transport.post("$baseUrl/reports", body.toString()))
        // -1 means the response had no usable id, not a transport failure; transport exceptions
        // propagate.
        return o.optLong("id", -1L)
    }

    /** GET /v1/reports/active?bbox_min_lon=&bbox_min_lat=&bbox_max_lon=&bbox_max_lat= */
    suspend fun activeReports(minLon: Double, minLat: Double, maxLon: Double, maxLat: Double): List<TrafficReport> {
        val url = "$baseUrl/reports/active?" +
            "bbox_min_lon=$minLon&bbox_min_lat=$minLat&bbox_max_lon=$maxLon&bbox_max_lat=$maxLat"
        // The response is expected to be a top-level JSON array, not an object.
        val arr = JSONArray(transport.get(url))
        // The type prefers "rtype", then "type", then "". Entries missing either coordinate get
        // NaN and are dropped by the filter, so the result can be shorter than the array.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            TrafficReport(
                id = o.optLong("id", -1L),
                type = o.optString("rtype", o.optString("type", "")),
                status = o.optString("status", "submitted"),
                lat = o.optDouble("lat", Double.NaN),
                lon = o.optDouble("lon", Double.NaN),
                confidence = o.optDouble("confidence", 0.0),
            )
        }.filter { !it.lat.isNaN() && !it.lon.isNaN() }
    }

    /** POST /v1/reports/{id}/confirm — returns the updated status, or null on failure. */
    suspend fun confirmReport(id: Long, deviceHash: String): String? =
        postVerify("$baseUrl/reports/$id/confirm", deviceHash)?.optString("status")

    /** POST /v1/reports/{id}/reject — returns false on failure. */
    suspend fun rejectReport(id: Long, deviceHash: String): Boolean = runCatching {
        // The response body is ignored, so true only means the post returned without throwing.
        transport.post("$baseUrl/reports/$id/reject", JSONObject().put("device_hash", deviceHash).toString())
        true
    }.getOrDefault(false)

    /**
     * Shared by confirmReport: returns the parsed response, or null if the post or the JSON parse
     * throws. confirmReport then reads status, which is "" if the key is absent.
     */
    private suspend fun postVerify(url: String, deviceHash: String): JSONObject? = runCatching {
        JSONObject(transport.post(url, JSONObject().put("device_hash", deviceHash).toString()))
    }.getOrNull()

    // --- nearby road status ---------------------------------------------

    /** GET /v1/traffic/nearby?lat=&lon=&radius_m= → road statuses around the point; empty if the request fails. */
    suspend fun nearbyTraffic(lat: Double, lon: Double, radiusM: Double = NearbyTraffic.RADIUS_M.toDouble()): List<RoadStatus> {
        // Only the request is guarded; the body goes to NearbyTraffic.parse outside runCatching.
        // Since radiusM is a Double, the default radius appears with a ".0" suffix in the URL.
        val body = runCatching {
            transport.get("$baseUrl/traffic/nearby?lat=$lat&lon=$lon&radius_m=$radiusM")
        }.getOrNull() ?: return emptyList()
        return NearbyTraffic.parse(body)
    }

    // --- auth -----------------------------------------------------------

    suspend fun signup(email: String, password: String, displayName: String?): AuthResult {
        val body = JSONObject().put("email", email).put("password", password)
        // displayName is sent only when non-null and non-blank; otherwise the key is left out.
        if (!displayName.isNullOrBlank()) body.put("displayName", displayName)
        val o = JSONObject(transport.post("$baseUrl/auth/signup", body.toString()))
        // A response missing "user" still yields an AuthResult, with id 0 and empty email (see
        // toAuthUser).
        return o.toAuthResult()
    }

    suspend fun login(email: String, password: String): AuthResult {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val o = JSONObject(transport.post("$baseUrl/auth/login", body))
        return o.toAuthResult()
    }

    /**
     * Returns only the user, parsed with the same helper as signup and login.
     */
    suspend fun me(): AuthUser {
        val o = JSONObject(transport.get("$baseUrl/auth/me"))
        return o.toAuthUser()
    }

    // --- sync -----------------------------------------------------------

    suspend fun syncPull(since: Long): SyncSnapshot {
        // since is passed through unchanged; the response has the same shape as syncPush's and
        // shares toSnapshot.
        val o = JSONObject(transport.get("$baseUrl/sync/pull?since=$since"))
        return o.toSnapshot()
    }

    suspend fun syncPush(
        profile: ProfileSync?,
        savedPlaces: List<SavedPlaceSync>,
        recentSearches: List<RecentSync>,
        settings: List<SettingSync>,
    ): SyncSnapshot {
        val body = JSONObject()
        // The profile key is omitted when profile is null. Its optional fields are also omitted
        // when null, unlike the list entries below, which send explicit JSON nulls.
        if (profile != null) body.put("profile", JSONObject().apply {
            put("updatedAt", profile.updatedAt)
            profile.displayName?.let { put("displayName", it) }
            profile.avatarUrl?.let { put("avatarUrl", it) }
            profile.vehicleType?.let { put("vehicleType", it) }
        })
        // Each list is always sent, even when empty, as [].
        body.put("savedPlaces", JSONArray().apply {
            savedPlaces.forEach { p ->
                put(JSONObject()
                    .put("placeId", p.placeId)
                    .put("label", p.label ?: JSONObject.NULL)
                    .put("name", p.name ?: JSONObject.NULL)
                    .put("lat", p.lat ?: JSONObject.NULL)
                    .put("lon", p.lon ?: JSONObject.NULL)
                    .put("updatedAt", p.updatedAt)
                    .put("deleted", p.deleted))
            }
        })
        body.put("recentSearches", JSONArray().apply {
            recentSearches.forEach { r ->
                put(JSONObject()
                    .put("query", r.query)
                    .put("name", r.name ?: JSONObject.NULL)
                    .put("detail", r.detail ?: JSONObject.NULL)
                    .put("lat", r.lat ?: JSONObject.NULL)
                    .put("lon", r.lon ?: JSONObject.NULL)
                    .put("updatedAt", r.updatedAt)
                    .put("deleted", r.deleted))
            }
        })
        // A setting's value is put as given, with no JSON-null substitution.
        body.put("settings", JSONArray().apply {
            settings.forEach { s ->
                put(JSONObject()
                    .put("key", s.key).put("value", s.value).put("updatedAt", s.updatedAt)
                    .put("deleted", s.deleted))
            }
        })
        // The push response is parsed as a full snapshot, just like syncPull.
        val o = JSONObject(transport.post("$baseUrl/sync/push", body.toString()))
        return o.toSnapshot()
    }

    // --- auth parsing helpers -------------------------------------------

    private fun JSONObject.toAuthResult(): AuthResult {
        // A missing "user" is replaced with an empty object, so toAuthUser falls back to id 0 and
        // email "". Missing tokens become "".
        val userObj = optJSONObject("user") ?: JSONObject()
        return AuthResult(
            user = userObj.toAuthUser(),
            accessToken = optString("access_token"),
            refreshToken = optString("refresh_token"),
        )
    }

    private fun JSONObject.toAuthUser(): AuthUser {
        val profile = optJSONObject("profile")
        // A non-blank profile.displayName wins over the top-level one. For example,
        // {"profile":{"displayName":""},"displayName":"Ana"} gives "Ana", and null if both are
        // blank.
        val displayName = (profile?.optString("displayName")?.takeIf { it.isNotBlank() })
            ?: optString("displayName").takeIf { it.isNotBlank() }
        return AuthUser(
            id = optLong("id", 0L),
            email = optString("email", ""),
            displayName = displayName,
        )
    }

    private fun JSONObject.toSnapshot(): SyncSnapshot {
        val profileObj = optJSONObject("profile")
        // Without serverTs, the device's current clock time is used instead.
        val serverTs = optLong("serverTs", System.currentTimeMillis())
        val profile = profileObj?.let {
            ProfileSync(
                displayName = it.optString("displayName").takeIf { s -> s.isNotBlank() },
                avatarUrl = it.optString("avatarUrl").takeIf { s -> s.isNotBlank() },
                vehicleType = it.optString("vehicleType").takeIf { s -> s.isNotBlank() },
                updatedAt = it.optLong("updatedAt", 0L),
            )
        }
        // Each list goes through arr, so a missing list becomes empty and non-object entries are
        // skipped. A null or blank setting value becomes "" because SettingSync.value is not
        // nullable.
        return SyncSnapshot(
            serverTs = serverTs,
            profile = profile,
            savedPlaces = arr(this, "savedPlaces") { s ->
                SavedPlaceSync(
                    placeId = s.optString("placeId"),
                    label = str(s, "label"),
                    name = str(s, "name"),
                    lat = dbl(s, "lat"),
                    lon = dbl(s, "lon"),
                    updatedAt = s.optLong("updatedAt", 0L),
                    deleted = s.optBoolean("deleted", false),
                )
            },
            recentSearches = arr(this, "recentSearches") { r ->
                RecentSync(
                    query = r.optString("query"),
                    name = str(r, "name"),
                    detail = str(r, "detail"),
                    lat = dbl(r, "lat"),
                    lon = dbl(r, "lon"),
                    updatedAt = r.optLong("updatedAt", 0L),
                    deleted = r.optBoolean("deleted", false),
                )
            },
            settings = arr(this, "settings") { s ->
                SettingSync(
                    key = s.optString("key"),
                    value = str(s, "value") ?: "",
                    updatedAt = s.optLong("updatedAt", 0L),
                    deleted = s.optBoolean("deleted", false),
                )
            },
        )
    }

    /**
     * optJSONObject returns null for entries that are not objects, and mapNotNull drops them
     * instead of throwing.
     */
    private fun <T : Any> arr(o: JSONObject, key: String, map: (JSONObject) -> T): List<T> {
        val a = o.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(map) }
    }

    /**
     * isNull covers both missing and JSON-null keys; a blank string also becomes null.
     */
    private fun str(o: JSONObject, k: String): String? =
        if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }
    /**
     * Values that optDouble cannot read as a number come back as NaN and are returned as null.
     */
    private fun dbl(o: JSONObject, k: String): Double? =
        if (o.isNull(k)) null else o.optDouble(k, Double.NaN).takeIf { !it.isNaN() }

    /**
     * This is form encoding: spaces become "+" and non-ASCII text is percent-encoded as UTF-8
     * bytes.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Like str, but also rejects the literal text "null".
     */
    private fun optNull(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() && it != "null" }
}
