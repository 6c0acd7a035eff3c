package com.prilalio.nav.data.repository

import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.domain.model.Capabilities
import com.prilalio.nav.domain.repo.CapabilityRepository

/**
 * Forwards to the gateway's capabilities call. Any failure here is coerced to
 * [Capabilities.UNKNOWN].
 */
class CapabilityRepositoryImpl(
    private val api: GatewayApi,
) : CapabilityRepository {

    /**
     * Every exception the call throws becomes UNKNOWN, so callers never see the error itself.
     */
    override suspend fun capabilities(country: String): Capabilities =
        runCatching { api.capabilities(country) }
            .getOrElse { Capabilities.UNKNOWN }
}
