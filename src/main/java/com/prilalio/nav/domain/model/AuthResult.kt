/*
 * Pairs an AuthUser with its access token and refresh token.
 */
package com.prilalio.nav.domain.model

data class AuthResult(val user: AuthUser, val accessToken: String, val refreshToken: String)
