/*
 * One lane: an Int directions value plus optional valid and active Ints.
 */
package com.prilalio.nav.domain.model

data class Lane(val directions: Int, val valid: Int? = null, val active: Int? = null)
