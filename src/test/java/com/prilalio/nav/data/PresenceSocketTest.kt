/*
 * Runs two PresenceSocket clients against the gateway set up by Host.prepare. Each client's peer
 * and report callbacks feed blocking queues, so the test thread can wait on them with timeouts.
 * The first test has one device publish its position and area, while the other repeats its own
 * until a non-empty peer list comes back. It then creates a report through the container's traffic
 * repository and expects that report to be pushed back. The second test connects twice under one
 * id and checks that the gateway counts a single live connection.
 */
package com.prilalio.nav.data

import androidx.test.core.app.ApplicationProvider
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.remote.PresenceSocket
import com.prilalio.nav.domain.model.LivePeer
import com.prilalio.nav.domain.model.TrafficReport
import com.prilalio.stubs.host.Host
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresenceSocketTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    /**
     * The app's container supplies the gateway URL and the traffic repository used below.
     */
    private val c = ApplicationProvider.getApplicationContext<PrilalioApp>().container

    @Test
    fun deviceSeesAPeerInItsAreaAndAReportCreatedThere() {
        val peers = LinkedBlockingQueue<List<LivePeer>>()
        val reports = LinkedBlockingQueue<TrafficReport>()
        // The callbacks only enqueue, and the test thread reads those queues with poll timeouts
        // instead of sharing state with the socket.
        val me = PresenceSocket(c.gatewayUrl, { peers.add(it) }, { reports.add(it) })
        val other = PresenceSocket(c.gatewayUrl, {}, {})
        try {
            other.connect("device-b")
            me.connect("device-a")
            other.location(3.1500, 101.7000, 90.0, 30.0)
            other.subscribe(3.1500, 101.7000, 5000.0)
            // Like a device on each fix: position and area again until the peer has reached the server.
            var seen: List<LivePeer>? = null
            for (i in 1..20) {
                me.location(3.1510, 101.7010, 0.0, 20.0)
                me.subscribe(3.1510, 101.7010, 5000.0)
                // Empty peer lists are skipped; at 20 rounds of 250 ms the wait is bounded near 5
                // s.
                seen = peers.poll(250, TimeUnit.MILLISECONDS)?.takeIf { it.isNotEmpty() }
                if (seen != null) break
            }
            // single() also asserts that exactly one peer is seen, and its latitude and speed are
            // those device-b sent.
            assertEquals(3.1500, seen!!.single().lat, 1e-9)
            assertEquals(30.0, seen.single().speed, 1e-9)

            // The report lies about 0.002° from both devices, well inside the 5000 m areas, and
            // its returned id must equal the pushed report's id.
            val id = runBlocking { c.trafficRepository.report("hazard", 3.1520, 101.7020, "device-b") }
            val pushed = reports.poll(5, TimeUnit.SECONDS)
            assertNotNull(pushed)
            assertEquals(id, pushed!!.id)
            assertEquals("hazard", pushed.type)
        } finally {
            me.close()
            other.close()
        }
    }

    @Test
    fun connectingAgainLeavesTheDeviceOneConnection() {
        val answers = LinkedBlockingQueue<List<LivePeer>>()
        val p = PresenceSocket(c.gatewayUrl, { answers.add(it) }, {})
        try {
            // Each opened socket replays this position, which the gateway answers.
            p.location(3.1500, 101.7000, 0.0, 20.0)
            p.connect("device-c")
            // Each answer is the gateway's reply to the replayed position on a newly opened
            // socket.
            assertNotNull(answers.poll(5, TimeUnit.SECONDS))
            p.connect("device-c") // again while open
            assertNotNull(answers.poll(5, TimeUnit.SECONDS))
            // The first socket's late close opens nothing more (a reconnect would within 1 s).
            assertNull(answers.poll(2500, TimeUnit.MILLISECONDS))
            // The count is read on the gateway side, not from the client.
            assertEquals(1, Host.gateway.live.connections("device-c"))
        } finally {
            p.close()
        }
    }
}
