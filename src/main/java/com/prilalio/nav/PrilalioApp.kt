package com.prilalio.nav

import android.app.Application
import androidx.work.Configuration
import com.prilalio.nav.data.remote.Auth
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.sync.SyncWorker

/**
 * The application: owns the [AppContainer], opens the stored session and schedules the periodic
 * sync. WorkManager is initialised on demand through [Configuration.Provider].
 */
class PrilalioApp : Application(), Configuration.Provider {

    val container: AppContainer by lazy { AppContainer(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Auth.init(this, container.gatewayUrl)
        SyncWorker.schedule(this)
    }
}
