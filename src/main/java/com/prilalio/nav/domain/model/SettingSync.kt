/*
 * Holds one setting as a string key and value, with an update time and a deleted flag.
 */
package com.prilalio.nav.domain.model

data class SettingSync(
    val key: String,
    val value: String,
    val updatedAt: Long,
    val deleted: Boolean,
)
