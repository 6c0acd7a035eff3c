/*
 * Declares one suspending call that returns the Capabilities for a given country.
 */
package com.prilalio.nav.domain.repo

import com.prilalio.nav.domain.model.Capabilities

interface CapabilityRepository {

    suspend fun capabilities(country: String): Capabilities
}
