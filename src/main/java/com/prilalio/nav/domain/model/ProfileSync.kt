/*
 * Snapshot of profile fields with a timestamp; only updatedAt is non-null.
 */
package com.prilalio.nav.domain.model

data class ProfileSync(
    val displayName: String?,
    val avatarUrl: String?,
    val vehicleType: String?,
    val updatedAt: Long
)
