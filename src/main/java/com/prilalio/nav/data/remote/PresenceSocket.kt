package com.prilalio.nav.data.remote

import com.prilalio.nav.domain.model.LivePeer
import com.prilalio.nav.domain.model.TrafficReport
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Client side of the real-time peers channel.
 *
 * Speaks a narrow JSON contract over a single WebSocket (/live/stream):
 *   OUT  {t:"ping", lat, lon, bearing, speed, ts}
 *   OUT  {t:"sub",  lat, lon, r}
 *   IN   {t:"peers", drivers:[{lat,lon,bearing,speed}]}
 *   IN   {t:"report", report:{...}}
 *
 * Reconnects silently with capped exponential backoff while the channel is wanted.
 * The OkHttp listener callbacks run on OkHttp's worker threads.
 */
class PresenceSocket(
    // REST base; the scheme is rewritten to ws(s) and /live/stream is appended.
    private val baseUrl: String = "https://api.navigation.example/v1",
    private val onPeers: (List<LivePeer>) -> Unit,
    private val onReport: (TrafficReport) -> Unit,
) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)   // keep idle connections open
        .retryOnConnectionFailure(true)
        .build()

    @Volatile private var wantOpen = false
    @Volatile private var device: String = ""
    @Volatile private var socket: WebSocket? = null
    // Latest position/subscription, re-announced on every (re)connect.
    @Volatile private var lastPing: DoubleArray? = null   // [lat, lon, bearing, speedKph]
    @Volatile private var lastSub: DoubleArray? = null    // [lat, lon, radiusM]

    private val backoffMs = AtomicLong(RECONNECT_MIN_MS)

    /** Open the channel for [deviceHash]; a blank hash is ignored. */
    fun connect(deviceHash: String) {
        if (deviceHash.isBlank()) return
        device = deviceHash
        wantOpen = true
        open()
    }

    private fun wsUrl(dev: String): String {
        val anchor = baseUrl.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val enc = URLEncoder.encode(dev, "UTF-8")
        return "$anchor/live/stream?device=$enc"
    }

    private fun open() {
        if (!wantOpen || device.isBlank()) return
        try {
            val req = Request.Builder().url(wsUrl(device)).build()
            // A socket still open (connect() again) is closed once the new one is in place, so its
            // late callbacks are those of an old socket.
            val old = socket
            socket = client.newWebSocket(req, listener)
            old?.close(1000, null)
        } catch (_: Throwable) {
            // Invalid URL — stay silent.
        }
    }

    /** Presence from GPS. Cached and re-sent on reconnect. Non-finite bearing/speed
     *  are treated as 0. No-op until the socket is up; this is transient presence,
     *  not a guaranteed delivery queue. */
    fun location(lat: Double, lon: Double, bearing: Double, speedKph: Double) {
        val b = if (bearing.isFinite()) bearing else 0.0
        val s = if (speedKph.isFinite()) speedKph else 0.0
        // Cached before the lat/lon check; sendPing repeats that check on replay.
        lastPing = doubleArrayOf(lat, lon, b, s)
        sendPing(lat, lon, b, s)
    }

    /** Subscribe to nearby peers around [lat]/[lon] within [radiusM]; cached for reconnect. */
    fun subscribe(lat: Double, lon: Double, radiusM: Double) {
        if (!lat.isFinite() || !lon.isFinite()) return
        lastSub = doubleArrayOf(lat, lon, radiusM)
        jsonSend(
            JSONObject().put("t", "sub")
                .put("lat", lat).put("lon", lon)
                .put("r", if (radiusM.isFinite()) radiusM else 0.0),
        )
    }

    private fun sendPing(lat: Double, lon: Double, bearing: Double, speedKph: Double) {
        if (!lat.isFinite() || !lon.isFinite()) return
        jsonSend(
            JSONObject().put("t", "ping")
                .put("lat", lat).put("lon", lon)
                .put("bearing", nz(bearing)).put("speed", nz(speedKph))
                .put("ts", System.currentTimeMillis()),
        )
    }

    // Non-finite values become 0.
    private fun nz(v: Double): Double = if (v.isFinite()) v else 0.0

    private fun jsonSend(obj: JSONObject) {
        // Without an open socket the message is dropped, not queued.
        val s = socket ?: return
        try { s.send(obj.toString()) } catch (_: Throwable) { /* ignored */ }
    }

    /** Stop and do not reconnect (call from teardown). */
    fun close() {
        // Cleared before closing, so the onClosing or onFailure callbacks that follow see it false
        // and schedule no reconnect.
        wantOpen = false
        try { socket?.close(1000, null) } catch (_: Throwable) {}
        socket = null
    }

    // --- internals ---

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Only a completed handshake resets the delay, so repeated failed attempts keep
            // growing it up to the cap.
            backoffMs.set(RECONNECT_MIN_MS)   // healthy again — reset the backoff
            val latest = lastPing
            // The cached ping and subscription are replayed because sends made while disconnected
            // were dropped.
            if (latest != null) sendPing(latest[0], latest[1], latest[2], latest[3])
            val sub = lastSub
            if (sub != null) jsonSend(
                JSONObject().put("t", "sub").put("lat", sub[0]).put("lon", sub[1]).put("r", sub[2]),
            )
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Malformed frames and unknown "t" values are ignored.
            val o = try { JSONObject(text) } catch (_: Throwable) { return }
            when (o.optString("t")) {
                "peers" -> onPeers(parsePeers(o.optJSONArray("drivers") ?: JSONArray()))
                "report" -> o.optJSONObject("report")?.let { onReport(parseReport(it)) }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Only the live socket's end counts. Clearing it drops sends until reconnect and lets
            // the delayed reopen's null check pass.
            if (webSocket !== socket) return
            socket = null
            scheduleReconnect()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // A close started by the server also reconnects while the channel is wanted.
            if (webSocket !== socket) return
            socket = null
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        if (!wantOpen) return
        val d = backoffMs.get()
        // The sleep uses the value from before doubling, so waits run 1s, 2s, 4s, 8s, 16s and then
        // stay at 30s until onOpen resets them.
        backoffMs.set(minOf(d * 2, RECONNECT_MAX_MS))
        Thread {
            Thread.sleep(d)
            // Rechecked after the sleep, so a close() during the wait ends the loop and a socket
            // already reopened is not opened twice.
            if (wantOpen && socket == null) open()   // race: don't double-open if already back
        }.apply { isDaemon = true }.start()
    }

    private fun parsePeers(arr: JSONArray): List<LivePeer> {
        val out = ArrayList<LivePeer>()
        for (i in 0 until arr.length()) {
            val d = arr.optJSONObject(i) ?: continue
            val lat = d.optDouble("lat", Double.NaN)
            val lon = d.optDouble("lon", Double.NaN)
            // Peers without coordinates are skipped; missing bearing or speed default to 0.
            if (lat.isNaN() || lon.isNaN()) continue
            out += LivePeer(lat, lon, d.optDouble("bearing", 0.0), d.optDouble("speed", 0.0))
        }
        return out
    }

    private fun parseReport(o: JSONObject): TrafficReport = TrafficReport(
        id = o.optLong("id", -1L),
        type = o.optString("rtype", o.optString("type", "")),   // falls back to "type"
        status = o.optString("status", "submitted"),
        lat = o.optDouble("lat", Double.NaN),
        lon = o.optDouble("lon", Double.NaN),
        confidence = o.optDouble("confidence", 0.0),
    )

    companion object {
        private const val RECONNECT_MIN_MS = 1_000L
        private const val RECONNECT_MAX_MS = 30_000L
    }
}
