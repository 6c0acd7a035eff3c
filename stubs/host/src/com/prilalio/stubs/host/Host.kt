// The host's part of a run under Robolectric, done before the app starts: the stand-in for the
// device's keystore is registered, the gateway replacement is started on 127.0.0.1, and the app's
// `gateway.url` setting points at it. Used by the tests and by the start command.
package com.prilalio.stubs.host

import com.prilalio.stubs.gateway.GatewayServer
import com.prilalio.stubs.keystore.FakeAndroidKeyStore

object Host {
    /** The gateway replacement, started once per class loader (one per Robolectric sandbox). */
    val gateway: GatewayServer by lazy { GatewayServer().also { it.start() } }

    /** Call before the app starts, e.g. from a test class's @BeforeClass. */
    @JvmStatic
    fun prepare() {
        FakeAndroidKeyStore.install()
        System.setProperty("gateway.url", gateway.baseUrl)
    }
}
