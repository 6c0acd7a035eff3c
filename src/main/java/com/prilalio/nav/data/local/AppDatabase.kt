/*
 * Defines the Room database at schema version 4 over six entity tables and hands out one DAO per
 * table. It also carries the hand-written SQL that upgrades an existing file from version 2 to 3
 * and from 3 to 4. Room runs these migrations only when they are passed to the database builder.
 * With exportSchema false, no schema JSON is written to check them against, so each CREATE and
 * ALTER statement must match the entity classes column for column.
 */
package com.prilalio.nav.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version requires a new Migration whose SQL produces exactly the tables Room derives from
 * these entities, or Room's schema validation fails when the database opens.
 */
@Database(
    entities = [SavedPlaceEntity::class, RecentSearchEntity::class, SyncStateEntity::class, TripEntity::class, RoutePreferenceEntity::class, TripTelemetryEntity::class],
    version = 4,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun savedPlaceDao(): SavedPlaceDao
    abstract fun recentSearchDao(): RecentSearchDao
    abstract fun syncStateDao(): SyncStateDao
    abstract fun tripDao(): TripDao
    abstract fun routePreferenceDao(): RoutePreferenceDao
    abstract fun telemetryDao(): TelemetryDao

    companion object {
        /**
         * Adds the sync columns. SQLite needs a default to add a NOT NULL column, so existing rows
         * get placeId '', updatedAt 0 and deleted 0, which maps to false.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE saved_places ADD COLUMN placeId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE saved_places ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE saved_places ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
                // The index name follows Room's index_table_column pattern, so it matches the
                // unique Index declared on SavedPlaceEntity.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_saved_places_placeId ON saved_places (placeId)")
                db.execSQL("ALTER TABLE recent_searches ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE recent_searches ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
                // The table is created empty, so SyncStateDao.get returns null until something is
                // written to id 0.
                db.execSQL("CREATE TABLE IF NOT EXISTS sync_state (id INTEGER NOT NULL PRIMARY KEY, lastPullTs INTEGER NOT NULL DEFAULT 0)")
            }
        }

        /**
         * Only creates new tables and indices, so rows already in saved_places and recent_searches
         * are left unchanged.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS trips (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, odFingerprint TEXT NOT NULL, originLabel TEXT NOT NULL, destLabel TEXT NOT NULL, startedAt INTEGER NOT NULL, endedAt INTEGER NOT NULL, chosenSignature TEXT NOT NULL, chosenDistanceKm REAL NOT NULL, chosenDurationMin REAL NOT NULL, alternativesCount INTEGER NOT NULL, mode TEXT NOT NULL, rerouted INTEGER NOT NULL, detourSignature TEXT NOT NULL)",
                )
                // Supports lookups of trips by origin-destination fingerprint.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_trips_odFingerprint ON trips (odFingerprint)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_trips_startedAt ON trips (startedAt)")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS route_preferences (odFingerprint TEXT NOT NULL PRIMARY KEY, preferredSignature TEXT NOT NULL, chosenCounts TEXT NOT NULL, totalTrips INTEGER NOT NULL, detourCount INTEGER NOT NULL, lastUsedAt INTEGER NOT NULL)",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS trip_telemetry (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, odFingerprint TEXT NOT NULL, startedAt INTEGER NOT NULL, distanceKm REAL NOT NULL, durationMin REAL NOT NULL, avgSpeedKmh REAL NOT NULL, maxSpeedKmh REAL NOT NULL, harshAccelCount INTEGER NOT NULL, harshBrakeCount INTEGER NOT NULL, highwayKm REAL NOT NULL, urbanKm REAL NOT NULL, isDay INTEGER NOT NULL)",
                )
                // Backs TelemetryDao.recent, which orders by startedAt descending.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_trip_telemetry_startedAt ON trip_telemetry (startedAt)")
            }
        }
    }
}
