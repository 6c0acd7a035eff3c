/*
 * Holds a user's numeric id, email and optional display name.
 */
package com.prilalio.nav.domain.model

data class AuthUser(val id: Long, val email: String, val displayName: String?)
