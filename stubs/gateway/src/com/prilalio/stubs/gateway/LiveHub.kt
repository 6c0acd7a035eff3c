// Stand-in replacement for the app's gateway server, for tests and local runs: the live presence
// channel (/v1/live/stream) that shares nearby drivers and pushes new reports.
package com.prilalio.stubs.gateway

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connected devices and their last position and watched area.
 *
 * IN  {t:"ping", lat, lon, bearing, speed, ts} → stores the position, answers "peers".
 * IN  {t:"sub", lat, lon, r}                   → sets the watched circle (r metres), answers "peers".
 * OUT {t:"peers", drivers:[{lat, lon, bearing, speed}]}: the other devices (by device hash) whose
 *     last position is in the area. A device that has pinged but not subscribed watches
 *     [DEFAULT_RADIUS_M] around its own position; one that has done neither sees nobody.
 * OUT {t:"report", report:{…}} for each new report inside the device's area.
 * A frame that is not a JSON object with a known t gets {t:"error", detail}.
 */
class LiveHub {
    private val conns: MutableSet<Conn> = ConcurrentHashMap.newKeySet()

    /** Number of open connections of [device] (for tests). */
    fun connections(device: String): Int = conns.count { it.device == device }

    fun listenerFor(device: String): WebSocketListener = Conn(device)

    /** Sends {t:"report", report} to every open connection whose area holds (lat, lon). */
    fun pushReport(report: JSONObject, lat: Double, lon: Double) {
        val frame = JSONObject().put("t", "report").put("report", report).toString()
        for (c in conns) if (c.watches(lat, lon)) c.ws?.send(frame)
    }

    fun closeAll() {
        for (c in conns) runCatching { c.ws?.close(1001, "server shutting down") }
        conns.clear()
    }

    private inner class Conn(val device: String) : WebSocketListener() {
        @Volatile var ws: WebSocket? = null
        private var pos: DoubleArray? = null      // lat, lon, bearing, speed
        private var area: DoubleArray? = null     // lat, lon, radius

        @Synchronized fun position(): DoubleArray? = pos?.copyOf()

        @Synchronized fun effectiveArea(): DoubleArray? =
            area?.copyOf() ?: pos?.let { doubleArrayOf(it[0], it[1], DEFAULT_RADIUS_M) }

        fun watches(lat: Double, lon: Double): Boolean {
            val a = effectiveArea() ?: return false
            return Geo.haversine(a[0], a[1], lat, lon) <= a[2]
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            conns += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = runCatching { JSONObject(text) }.getOrNull()
            if (o == null) { error(webSocket, "frame is not a JSON object"); return }
            try {
                when (o.optString("t")) {
                    "ping" -> {
                        val p = doubleArrayOf(
                            Json.lat(o), Json.lon(o),
                            (o.opt("bearing") as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: 0.0,
                            (o.opt("speed") as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: 0.0,
                        )
                        synchronized(this) { pos = p }
                    }
                    "sub" -> {
                        val r = (o.opt("r") as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }
                            ?: throw HttpError(400, "r is required and must be a number >= 0")
                        val a = doubleArrayOf(Json.lat(o), Json.lon(o), r.coerceAtMost(MAX_RADIUS_M))
                        synchronized(this) { area = a }
                    }
                    else -> { error(webSocket, "unknown t: ${o.optString("t")}"); return }
                }
            } catch (e: HttpError) {
                error(webSocket, e.detail); return
            }
            webSocket.send(peersFor(this).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            conns -= this
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            conns -= this
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            conns -= this
        }

        private fun error(webSocket: WebSocket, detail: String) {
            webSocket.send(JSONObject().put("t", "error").put("detail", detail).toString())
        }
    }

    private fun peersFor(c: Conn): JSONObject {
        val drivers = JSONArray()
        val area = c.effectiveArea()
        if (area != null) {
            for (other in conns) {
                if (other === c || other.device == c.device) continue
                val p = other.position() ?: continue
                if (Geo.haversine(area[0], area[1], p[0], p[1]) > area[2]) continue
                drivers.put(JSONObject().put("lat", p[0]).put("lon", p[1]).put("bearing", p[2]).put("speed", p[3]))
            }
        }
        return JSONObject().put("t", "peers").put("drivers", drivers)
    }

    companion object {
        const val DEFAULT_RADIUS_M = 5000.0
        const val MAX_RADIUS_M = 100_000.0
    }
}
