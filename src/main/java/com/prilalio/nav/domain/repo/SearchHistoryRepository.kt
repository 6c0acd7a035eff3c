/*
 * Suspending store of recent queries: list them, record a query with its name and detail, delete
 * one, or clear all.
 */
package com.prilalio.nav.domain.repo

import com.prilalio.nav.domain.model.RecentQuery

interface SearchHistoryRepository {
    suspend fun recent(): List<RecentQuery>
    suspend fun record(query: String, name: String, detail: String)
    suspend fun delete(query: String)
    suspend fun clear()
}
