// Stand-in replacement for the app's gateway server, for tests and local runs. It answers every path
// the app's GatewayApi, Auth and PresenceSocket use, computed from the sample data in
// stubs/gateway/data and from what clients sent (reports, accounts, synced rows, live positions).
// Everything is in memory and lost on shutdown.
package com.prilalio.stubs.gateway

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The stand-in gateway. Start it, point the app at [baseUrl] (`http://127.0.0.1:<port>/v1`), and
 * shut it down when done:
 *
 * ```
 * val gw = GatewayServer()
 * val base = gw.start()          // any free port
 * GatewayApi(baseUrl = base) …
 * gw.expireAccessTokens()        // next signed-in call gets 401 → the app refreshes
 * gw.shutdown()
 * ```
 *
 * @param accessTokenTtlMillis lifetime of an access token (refresh tokens do not expire).
 * @param reportTtlMillis how long a report stays active after its submission or last confirm.
 * @param clock time source for token expiry, report expiry and the sync serverTs.
 * @param quietLogging lowers MockWebServer's per-request INFO logging to WARNING (JVM-wide).
 */
class GatewayServer @JvmOverloads constructor(
    val data: GatewayData = GatewayData.load(),
    accessTokenTtlMillis: Long = 15 * 60_000L,
    reportTtlMillis: Long = 60 * 60_000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val quietLogging: Boolean = true,
) : Closeable {
    val accounts = Accounts(clock, accessTokenTtlMillis)
    val reports = ReportStore(clock, reportTtlMillis)
    val traffic = TrafficModel(data, reports)
    val live = LiveHub()
    private val planner = RoutePlanner(data, traffic)

    /** The underlying MockWebServer, e.g. for takeRequest() in tests. */
    val mockWebServer = MockWebServer()

    @Volatile private var started = false
    @Volatile private var url: String? = null

    /** `http://127.0.0.1:<port>/v1`; only after [start]. */
    val baseUrl: String get() = url ?: throw IllegalStateException("GatewayServer not started")

    /** `ws://127.0.0.1:<port>/v1/live/stream` (add `?device=<hash>`); only after [start]. */
    val liveUrl: String get() = baseUrl.replaceFirst("http://", "ws://") + "/live/stream"

    val port: Int get() = mockWebServer.port

    /** Binds 127.0.0.1:[port] (0 picks a free port) and returns [baseUrl]. */
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 0): String {
        check(!started) { "GatewayServer already started" }
        if (quietLogging) MWS_LOGGER.level = Level.WARNING
        mockWebServer.dispatcher = dispatcher
        mockWebServer.start(InetAddress.getByName("127.0.0.1"), port)
        started = true
        url = "http://127.0.0.1:${mockWebServer.port}/v1"
        return baseUrl
    }

    /** Closes live connections and stops the server. Safe to call more than once. */
    @Synchronized
    fun shutdown() {
        if (!started) return
        started = false
        live.closeAll()
        runCatching { mockWebServer.shutdown() }
    }

    override fun close() = shutdown()

    /** Makes every access token issued so far expired (refresh tokens keep working). */
    fun expireAccessTokens() = accounts.expireAccessTokens()

    /** Changes the lifetime of access tokens issued from now on. */
    fun setAccessTokenTtl(millis: Long) { accounts.accessTokenTtlMillis = millis }

    // --- dispatch -----------------------------------------------------------------------------

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            handle(request)
        } catch (e: HttpError) {
            error(e.code, e.detail)
        } catch (e: JSONException) {
            error(400, "malformed request: ${e.message}")
        } catch (e: Exception) {
            error(500, "internal error: ${e::class.java.simpleName}: ${e.message}")
        }
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: throw HttpError(400, "bad request line")
        val segs = url.pathSegments.filter { it.isNotEmpty() }
        if (segs.isEmpty() || segs[0] != "v1") throw HttpError(404, "not found")
        val path = segs.drop(1).joinToString("/")
        val method = req.method ?: "GET"

        if (path.startsWith("auth/")) {
            return when (path) {
                "auth/signup" -> only(method, "POST") { ok(accounts.signup(body(req))) }
                "auth/login" -> only(method, "POST") { ok(accounts.login(body(req))) }
                "auth/refresh" -> only(method, "POST") { ok(accounts.refresh(body(req))) }
                "auth/me" -> only(method, "GET") {
                    ok(accounts.me(bearerUser(req) ?: throw HttpError(401, "Not authenticated")))
                }
                else -> throw HttpError(404, "not found")
            }
        }

        // Outside /auth/ a bearer is optional, but a bad or expired one is always refused.
        val user = bearerUser(req)
        return when {
            path == "capabilities" -> only(method, "GET") { ok(capabilities(url.queryParameter("country") ?: "")) }
            path == "geocode/search" -> only(method, "GET") { ok(search(url)) }
            path == "geocode/reverse" -> only(method, "GET") { ok(placeJson(reverse(url))) }
            path == "poi/detail" -> only(method, "GET") { ok(poiDetail(url)) }
            path == "route" -> only(method, "POST") { ok(route(body(req))) }
            path == "reports" -> only(method, "POST") { ok(createReport(body(req))) }
            path == "reports/active" -> only(method, "GET") { ok(activeReports(url)) }
            segs.size == 4 && segs[1] == "reports" && (segs[3] == "confirm" || segs[3] == "reject") ->
                only(method, "POST") { ok(vote(segs[2], segs[3], body(req))) }
            path == "traffic/nearby" -> only(method, "GET") { ok(nearbyTraffic(url)) }
            path == "sync/push" -> only(method, "POST") {
                ok(accounts.syncPush(user ?: throw HttpError(401, "Not authenticated"), body(req)))
            }
            path == "sync/pull" -> only(method, "GET") {
                val since = url.queryParameter("since")?.let { it.toLongOrNull() ?: throw HttpError(400, "since must be an integer") } ?: 0L
                ok(accounts.syncPull(user ?: throw HttpError(401, "Not authenticated"), since))
            }
            path == "live/stream" -> only(method, "GET") { upgrade(req, url) }
            else -> throw HttpError(404, "not found")
        }
    }

    private inline fun only(method: String, allowed: String, block: () -> MockResponse): MockResponse =
        if (method == allowed) block() else error(405, "method not allowed").setHeader("Allow", allowed)

    /** The signed-in user of a valid `Authorization: Bearer` header; null without the header. */
    private fun bearerUser(req: RecordedRequest): Long? {
        val header = req.getHeader("Authorization") ?: return null
        if (!header.startsWith("Bearer ", ignoreCase = true)) throw HttpError(401, "Invalid authorization header")
        return accounts.userFor(header.substring(7).trim()) ?: throw HttpError(401, "Invalid or expired token")
    }

    private fun body(req: RecordedRequest): JSONObject {
        // clone() leaves the recorded body readable for takeRequest() in tests.
        val text = req.body.clone().readUtf8()
        if (text.isBlank()) throw HttpError(400, "request body must be a JSON object")
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw HttpError(400, "malformed JSON body: ${e.message}")
        }
    }

    private fun ok(body: Any): MockResponse = json(200, body)

    private fun error(code: Int, detail: String): MockResponse {
        val r = json(code, JSONObject().put("detail", detail))
        return if (code == 401) r.setHeader("WWW-Authenticate", "Bearer") else r
    }

    private fun json(code: Int, body: Any): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    // --- endpoints ----------------------------------------------------------------------------

    private fun capabilities(country: String): JSONObject {
        val c = country.trim().lowercase()
        val on = c == "my"
        val o = JSONObject().put("country", c)
        for (k in CAPABILITY_FLAGS) o.put(k, on)
        return o
    }

    private fun search(url: HttpUrl): JSONObject {
        val q = url.queryParameter("q")?.trim()?.takeIf { it.isNotEmpty() }
        val category = url.queryParameter("category")?.trim()?.takeIf { it.isNotEmpty() }
        val limit = url.queryParameter("limit")?.let {
            it.toIntOrNull()?.takeIf { n -> n > 0 } ?: throw HttpError(400, "limit must be a positive integer")
        } ?: 10
        val country = url.queryParameter("country")?.trim()?.lowercase() ?: "my"
        val near = optPoint(url)
        val matches = if (country != "my") emptyList() else data.places.filter { p ->
            (q == null || p.name.contains(q, true) || p.address.contains(q, true) || p.brand?.contains(q, true) == true ||
                p.category.contains(q, true) || q.removeSuffix("s").equals(p.category, true)) &&
                (category == null || p.category.equals(category, true))
        }
        val ordered = when {
            near != null -> matches.sortedBy { Geo.haversine(near.first, near.second, it.lat, it.lon) }
            q != null -> matches.sortedWith(compareBy({ !it.name.startsWith(q, true) }, { it.name }))
            else -> matches.sortedBy { it.name }
        }
        val results = JSONArray()
        ordered.take(limit.coerceAtMost(50)).forEach { results.put(placeJson(it)) }
        return JSONObject().put("results", results).put("attribution", data.attribution)
    }

    private fun reverse(url: HttpUrl): Place {
        val (lat, lon) = reqPoint(url)
        val country = url.queryParameter("country")?.trim()?.lowercase() ?: "my"
        if (country != "my") throw HttpError(404, "no place found")
        return nearest(lat, lon)
    }

    private fun poiDetail(url: HttpUrl): JSONObject {
        val (lat, lon) = reqPoint(url)
        val p = nearest(lat, lon)
        val o = JSONObject().put("name", p.name).put("category", p.category).put("lat", p.lat).put("lon", p.lon)
        if (p.address.isNotBlank()) o.put("address", p.address)
        p.openingHours?.let { o.put("opening_hours", it) }
        p.website?.let { o.put("website", it) }
        p.phone?.let { o.put("phone", it) }
        p.brand?.let { o.put("brand", it) }
        return o
    }

    private fun nearest(lat: Double, lon: Double): Place =
        data.places.minByOrNull { Geo.haversine(lat, lon, it.lat, it.lon) } ?: throw HttpError(404, "no place found")

    private fun placeJson(p: Place): JSONObject = JSONObject()
        .put("id", p.id).put("name", p.name).put("detail", p.address)
        .put("category", p.category).put("lat", p.lat).put("lon", p.lon)

    private fun route(body: JSONObject): JSONObject {
        val from = body.optJSONObject("from") ?: throw HttpError(400, "from is required and must be an object")
        val to = body.optJSONObject("to") ?: throw HttpError(400, "to is required and must be an object")
        val mode = if (body.isNull("mode")) "car" else Json.reqString(body, "mode")
        if (mode !in setOf("car", "cycle", "walk")) throw HttpError(400, "mode must be car, cycle or walk")
        val avoid = body.opt("avoidTraffic")
        if (avoid != null && avoid != JSONObject.NULL && avoid !is Boolean) throw HttpError(400, "avoidTraffic must be a boolean")
        val alternates = if (body.isNull("alternates")) 0 else Json.reqLong(body, "alternates").toInt()
        return planner.plan(
            RoutePlanner.LatLon(Json.lat(from), Json.lon(from)),
            RoutePlanner.LatLon(Json.lat(to), Json.lon(to)),
            mode, avoid == true, alternates,
        )
    }

    private fun createReport(body: JSONObject): JSONObject {
        val type = (Json.optString(body, "type") ?: Json.optString(body, "rtype"))?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw HttpError(400, "type is required and must be a non-blank string")
        val lat = Json.lat(body)
        val lon = Json.lon(body)
        val device = Json.optString(body, "device_hash")?.takeIf { it.isNotBlank() } ?: "anonymous"
        val json = reports.create(type, lat, lon, device).let { r -> synchronized(reports) { r.toJson() } }
        live.pushReport(json, lat, lon)
        return json
    }

    private fun activeReports(url: HttpUrl): JSONArray {
        fun p(k: String) = url.queryParameter(k)?.toDoubleOrNull()?.takeIf { it.isFinite() }
            ?: throw HttpError(400, "$k is required and must be a number")
        val minLon = p("bbox_min_lon"); val minLat = p("bbox_min_lat")
        val maxLon = p("bbox_max_lon"); val maxLat = p("bbox_max_lat")
        val out = JSONArray()
        reports.activeJson()
            .filter { (r, _) -> r.lat in minLat..maxLat && r.lon in minLon..maxLon }
            .forEach { out.put(it.second) }
        return out
    }

    private fun vote(idText: String, verdict: String, body: JSONObject): JSONObject {
        val device = Json.optString(body, "device_hash")?.takeIf { it.isNotBlank() } ?: "anonymous"
        val id = idText.toLongOrNull() ?: throw HttpError(404, "report not found")
        val r = if (verdict == "confirm") reports.confirm(id, device) else reports.reject(id, device)
        return r ?: throw HttpError(404, "report not found")
    }

    private fun nearbyTraffic(url: HttpUrl): JSONObject {
        val (lat, lon) = reqPoint(url)
        val radius = url.queryParameter("radius_m")?.let {
            it.toDoubleOrNull()?.takeIf { r -> r.isFinite() && r >= 0.0 } ?: throw HttpError(400, "radius_m must be a number >= 0")
        } ?: 2500.0
        return traffic.nearby(lat, lon, radius.coerceAtMost(50_000.0))
    }

    private fun upgrade(req: RecordedRequest, url: HttpUrl): MockResponse {
        if (req.getHeader("Upgrade")?.equals("websocket", ignoreCase = true) != true) {
            throw HttpError(400, "websocket upgrade required")
        }
        val device = url.queryParameter("device")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "device is required")
        return MockResponse().withWebSocketUpgrade(live.listenerFor(device))
    }

    private fun optPoint(url: HttpUrl): Pair<Double, Double>? {
        val lat = url.queryParameter("lat")
        val lon = url.queryParameter("lon")
        if (lat == null && lon == null) return null
        return reqPoint(url)
    }

    private fun reqPoint(url: HttpUrl): Pair<Double, Double> {
        val lat = url.queryParameter("lat")?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            ?: throw HttpError(400, "lat is required and must be a number in -90..90")
        val lon = url.queryParameter("lon")?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            ?: throw HttpError(400, "lon is required and must be a number in -180..180")
        return lat to lon
    }

    companion object {
        val CAPABILITY_FLAGS = listOf(
            "traffic", "transit", "laneGuidance", "trafficLightCountdown", "evCharging", "offline",
            "poiDetail", "trafficLanes", "trafficLive", "speedLimits", "hazards",
        )

        // Held strongly so the level set on it is not lost when the logger is collected.
        private val MWS_LOGGER: Logger = Logger.getLogger(MockWebServer::class.java.name)

        /** Runs the stand-in on 127.0.0.1:args[0] (default 8080), prints the base URL and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
            val server = GatewayServer()
            server.start(port)
            println(server.baseUrl)
            val done = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread { server.shutdown(); done.countDown() })
            done.await()
        }
    }
}
