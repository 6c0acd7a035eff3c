/*
 * Wires the app's data layer. One GatewayApi is built eagerly and serves every network-backed
 * repository and the sync manager. One Room database is opened lazily and serves the local
 * repositories. Every public member is a lazy singleton, so each object is created on first read
 * and then reused. SyncManager combines both sides, taking the same DAOs and the same
 * VoicePreferences instance that the other members use.
 */
package com.prilalio.nav.di

import android.content.Context
import androidx.room.Room
import com.prilalio.nav.data.local.AppDatabase
import com.prilalio.nav.data.local.VoicePreferences
import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.data.repository.AccountRepositoryImpl
import com.prilalio.nav.data.repository.CapabilityRepositoryImpl
import com.prilalio.nav.data.repository.LearningRepository
import com.prilalio.nav.data.repository.PlacesRepositoryImpl
import com.prilalio.nav.data.repository.RouteRepositoryImpl
import com.prilalio.nav.data.repository.SearchHistoryRepositoryImpl
import com.prilalio.nav.data.repository.SearchRepositoryImpl
import com.prilalio.nav.data.repository.TrafficRepositoryImpl
import com.prilalio.nav.domain.repo.AccountRepository
import com.prilalio.nav.domain.repo.CapabilityRepository
import com.prilalio.nav.domain.repo.PlacesRepository
import com.prilalio.nav.domain.repo.RouteRepository
import com.prilalio.nav.domain.repo.SearchHistoryRepository
import com.prilalio.nav.domain.repo.SearchRepository
import com.prilalio.nav.domain.repo.TrafficRepository
import com.prilalio.nav.sync.SyncManager

/** Simple composition root. */
class AppContainer(context: Context) {
    /**
     * Holding the application context rather than the given one keeps the database and
     * VoicePreferences tied to the app's lifetime.
     */
    private val appContext = context.applicationContext

    /**
     * The client is built as soon as the container exists, unlike the lazy members; with no
     * `gateway.url` property it uses the no-argument constructor.
     */
    private val api: GatewayApi = System.getProperty("gateway.url")?.let { GatewayApi(it) } ?: GatewayApi()

    /**
     * The gateway's one base URL, GatewayApi's own unless the JVM system property `gateway.url`
     * points it elsewhere; Auth's token refresh and the presence socket use it too.
     */
    val gatewayUrl: String get() = api.baseUrl

    /**
     * The database is opened only when a DAO-backed member is first read.
     */
    private val db: AppDatabase by lazy {
        // Upgrades from 2 to 3 and from 3 to 4 keep their data. Any other version gap drops and
        // rebuilds the tables, which wipes saved places, recent searches and trip data.
        Room.databaseBuilder(appContext, AppDatabase::class.java, "prilalio.db")
            .addMigrations(AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4)
            .fallbackToDestructiveMigration()
            .build()
    }

    val searchRepository: SearchRepository by lazy { SearchRepositoryImpl(api) }
    val routeRepository: RouteRepository by lazy { RouteRepositoryImpl(api) }
    val capabilityRepository: CapabilityRepository by lazy { CapabilityRepositoryImpl(api) }
    val trafficRepository: TrafficRepository by lazy { TrafficRepositoryImpl(api) }
    val placesRepository: PlacesRepository by lazy { PlacesRepositoryImpl(db.savedPlaceDao()) }
    val searchHistoryRepository: SearchHistoryRepository by lazy {
        SearchHistoryRepositoryImpl(db.recentSearchDao())
    }
    val learningRepository: LearningRepository by lazy {
        LearningRepository(db.tripDao(), db.routePreferenceDao(), db.telemetryDao())
    }
    val voicePreferences: VoicePreferences by lazy { VoicePreferences(appContext) }
    val accountRepository: AccountRepository by lazy { AccountRepositoryImpl(api) }
    /**
     * This gets the same saved-place and recent-search DAOs as placesRepository and
     * searchHistoryRepository, so it syncs the rows those repositories read.
     */
    val syncManager: SyncManager by lazy {
        SyncManager(
            api = api,
            savedDao = db.savedPlaceDao(),
            recentDao = db.recentSearchDao(),
            syncStateDao = db.syncStateDao(),
            voicePrefs = voicePreferences,
        )
    }
}
