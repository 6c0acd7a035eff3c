/*
 * Pushes local saved places, recent searches and voice settings to the gateway, then merges the
 * returned snapshot back into local storage. sync() first repairs local rows that lack an id or
 * timestamp and writes those repairs back. It then converts the rows to sync records and sends
 * them in one push call. The reply goes through applySnapshot, which compares updatedAt on each
 * row so the newer side wins. The server timestamp is stored last, in the single sync-state row
 * with id 0, and that value decides whether the next run counts as a first sync.
 */
package com.prilalio.nav.sync

import com.prilalio.nav.data.local.RecentSearchDao
import com.prilalio.nav.data.local.RecentSearchEntity
import com.prilalio.nav.data.local.SavedPlaceDao
import com.prilalio.nav.data.local.SavedPlaceEntity
import com.prilalio.nav.data.local.SyncStateDao
import com.prilalio.nav.data.local.SyncStateEntity
import com.prilalio.nav.data.local.VoicePreferences
import com.prilalio.nav.data.remote.Auth
import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.domain.model.RecentSync
import com.prilalio.nav.domain.model.SavedPlaceSync
import com.prilalio.nav.domain.model.SettingSync
import com.prilalio.nav.domain.model.SyncSnapshot
import com.prilalio.nav.domain.model.VoiceSettings
import java.util.UUID
import org.json.JSONObject

/**
 * Two-way "last write wins" merge of saved places, recent searches and voice
 * settings between the local database / preferences and the gateway.
 */
class SyncManager(
    private val api: GatewayApi,
    private val savedDao: SavedPlaceDao,
    private val recentDao: RecentSearchDao,
    private val syncStateDao: SyncStateDao,
    private val voicePrefs: VoicePreferences
) {
    /** Runs a sync. Returns true on success, false when signed out or on error. */
    suspend fun sync(): Boolean {
        if (!Auth.signedIn) return false
        return try {
            val now = System.currentTimeMillis()
            val state = syncStateDao.get()
            // A missing state row and a stored lastPullTs of 0 both count as first sync, so voice
            // settings go out until a nonzero serverTs has been saved.
            val isFirstSync = (state?.lastPullTs ?: 0L) == 0L

            val saved = normalizeSaved(now).map { it.toSync() }
            val recents = normalizeRecents(now).map { it.toSync() }
            // Voice settings are only pushed on the first sync.
            val settings = if (isFirstSync) listOf(voiceSetting(now)) else emptyList()

            val snap = api.syncPush(
                profile = null,
                savedPlaces = saved,
                recentSearches = recents,
                settings = settings
            )
            applySnapshot(snap)
            // This runs only after applySnapshot returns. If the push or the merge throws, the old
            // timestamp stays, but any upserts already made are kept.
            syncStateDao.put(SyncStateEntity(0, snap.serverTs))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Deleted rows are included so their tombstones reach the server. A blank placeId gets a
     * random UUID and is saved at once, so the server sees the same id on later syncs.
     */
    private suspend fun normalizeSaved(now: Long): List<SavedPlaceEntity> =
        savedDao.allIncludingDeleted().map { p ->
            if (p.placeId.isBlank() || p.updatedAt == 0L) {
                val fixed = p.copy(
                    placeId = p.placeId.ifBlank { UUID.randomUUID().toString() },
                    updatedAt = if (p.updatedAt == 0L) now else p.updatedAt
                )
                savedDao.upsert(fixed)
                fixed
            } else p
        }

    /**
     * Recent searches are keyed by query, so only a missing timestamp needs repair here.
     */
    private suspend fun normalizeRecents(now: Long): List<RecentSearchEntity> =
        recentDao.allIncludingDeleted().map {
            if (it.updatedAt == 0L) {
                val fixed = it.copy(updatedAt = now)
                recentDao.upsert(fixed)
                fixed
            } else it
        }

    /**
     * enginePackage is not serialized. applyVoice keeps the local value, so it stays specific to
     * each device.
     */
    private fun voiceSetting(ts: Long): SettingSync {
        val s = voicePrefs.settings
        val json = JSONObject()
            .put("follow", s.followSystemLanguage)
            .put("lang", s.languageTag)
            .put("voice", s.voiceId)
            .put("rate", s.rate)
            .toString()
        return SettingSync(VOICE_KEY, json, ts, false)
    }

    private suspend fun applySnapshot(snap: SyncSnapshot) {
        // The push sends profile = null, so a display name only comes from the server, and a blank
        // one is ignored.
        snap.profile?.displayName?.takeIf { it.isNotBlank() }?.let { Auth.updateDisplayName(it) }

        for (remote in snap.savedPlaces) {
            val local = savedDao.byPlaceId(remote.placeId)
            if (remote.deleted) {
                // A tie goes to the deletion. With local updatedAt 100 and remote 100 deleted, the
                // local row is removed. With local at 101, it survives.
                if (local != null && local.updatedAt <= remote.updatedAt) savedDao.deleteById(local.id)
            } else if (local == null) {
                // Fields missing on the remote become empty strings and 0.0 coordinates. id 0
                // leaves id assignment to the DAO.
                savedDao.upsert(
                    SavedPlaceEntity(
                        id = 0L,
                        label = remote.label ?: "",
                        name = remote.name ?: "",
                        lat = remote.lat ?: 0.0,
                        lon = remote.lon ?: 0.0,
                        placeId = remote.placeId,
                        updatedAt = remote.updatedAt,
                        deleted = false
                    )
                )
            } else if (remote.updatedAt > local.updatedAt) {
                // The remote must be strictly newer. On equal timestamps the local row is kept,
                // and null remote fields fall back to local values.
                savedDao.upsert(
                    local.copy(
                        label = remote.label ?: local.label,
                        name = remote.name ?: local.name,
                        lat = remote.lat ?: local.lat,
                        lon = remote.lon ?: local.lon,
                        updatedAt = remote.updatedAt,
                        deleted = false
                    )
                )
            }
        }

        for (remote in snap.recentSearches) {
            val local = recentDao.byQuery(remote.query)
            if (remote.deleted) {
                if (local != null && local.updatedAt <= remote.updatedAt) recentDao.deleteByQuery(remote.query)
            } else if (local == null) {
                // The arguments are positional: the name falls back to the query, the fourth field
                // is null, and both timestamp fields take remote.updatedAt.
                recentDao.upsert(
                    RecentSearchEntity(
                        remote.query,
                        remote.name ?: remote.query,
                        remote.detail ?: "",
                        null,
                        remote.lat ?: 0.0,
                        remote.lon ?: 0.0,
                        remote.updatedAt,
                        remote.updatedAt,
                        false
                    )
                )
            } else if (remote.updatedAt > local.updatedAt) {
                recentDao.upsert(
                    local.copy(
                        name = remote.name ?: local.name,
                        detail = remote.detail ?: local.detail,
                        lat = remote.lat ?: local.lat,
                        lon = remote.lon ?: local.lon,
                        updatedAt = remote.updatedAt,
                        deleted = false
                    )
                )
            }
        }

        // Only the first voice entry that is not deleted is applied. A deleted entry leaves the
        // local prefs untouched.
        snap.settings.firstOrNull { it.key == VOICE_KEY && !it.deleted }?.let { applyVoice(it.value) }
    }

    private fun applyVoice(raw: String) {
        // Malformed JSON throws inside runCatching and is dropped, so the prefs stay unchanged.
        // Keys that are absent fall back to follow = true, empty strings and a rate of 1.0.
        runCatching {
            val o = JSONObject(raw)
            voicePrefs.settings =
                VoiceSettings(
                    followSystemLanguage = o.optBoolean("follow", true),
                    languageTag = o.optString("lang", ""),
                    voiceId = o.optString("voice", ""),
                    rate = o.optDouble("rate", 1.0).toFloat(),
                    enginePackage = voicePrefs.settings.enginePackage
                )
        }
    }

    private fun SavedPlaceEntity.toSync() =
        SavedPlaceSync(placeId, label, name, lat, lon, updatedAt, deleted)

    private fun RecentSearchEntity.toSync() =
        RecentSync(query, name, detail, lat, lon, updatedAt, deleted)

    private companion object {
        // This key is used for the pushed setting and for finding it in the snapshot, so both
        // sides must match.
        const val VOICE_KEY = "voice"
    }
}
