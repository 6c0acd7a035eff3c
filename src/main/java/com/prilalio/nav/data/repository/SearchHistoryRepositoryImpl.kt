/*
 * Keeps a search history on top of a local DAO. record stores a trimmed query with its place name
 * and detail, and recent reads the stored rows back as domain values, keeping one row per place.
 * delete soft-deletes a query together with every live row that recent would have merged with it.
 * Two rows count as the same place when their names and details match after trimming and ignoring
 * case.
 */
package com.prilalio.nav.data.repository

import com.prilalio.nav.data.local.RecentSearchDao
import com.prilalio.nav.data.local.RecentSearchEntity
import com.prilalio.nav.domain.model.RecentQuery
import com.prilalio.nav.domain.repo.SearchHistoryRepository
import java.util.Locale

class SearchHistoryRepositoryImpl(
    private val dao: RecentSearchDao,
) : SearchHistoryRepository {

    override suspend fun recent(): List<RecentQuery> =
        dao.recent().map { RecentQuery(it.query, it.name, it.detail) }
            .distinctBy {
                // distinctBy keeps the first row for each key, so the order from dao.recent()
                // decides which one survives: "Cafe " and "cafe" with the same detail show as one
                // entry.
                placeKey(it.name, it.detail)
            }

    private fun placeKey(name: String, detail: String) = name.trim().lowercase(Locale.ROOT) to detail.trim().lowercase(Locale.ROOT)

    override suspend fun record(query: String, name: String, detail: String) {
        val q = query.trim()
        // A blank query stores nothing.
        if (q.isEmpty()) return
        val now = System.currentTimeMillis()
        // A blank name falls back to the trimmed query, so the row still has a label.
        val displayName = name.ifBlank { q }
        dao.upsert(
            RecentSearchEntity(
                q,
                displayName,
                detail,
                null,
                0.0,
                0.0,
                now,
                now,
                false,
            ),
        )
    }

    override suspend fun delete(query: String) {
        val now = System.currentTimeMillis()
        // The entries that recent() folded into this one go too, or an older one would show instead.
        val shown = dao.byQuery(query)?.let { placeKey(it.name, it.detail) }
        // A row matching the query is picked even when it is already deleted, which refreshes its
        // deletion time. If byQuery finds nothing, shown is null and no place match is possible.
        dao.allIncludingDeleted().filter { it.query == query || (!it.deleted && placeKey(it.name, it.detail) == shown) }
            .forEach { dao.softDeleteByQuery(it.query, now) }
    }

    override suspend fun clear() {
        dao.clear()
    }
}
