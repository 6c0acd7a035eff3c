package com.prilalio.nav

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/** The open-source libraries the app ships, with their licences, as plain text. */
class LicensesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licenses)
        ActivityCompat.requireViewById<TextView>(this, R.id.licensesText).text = LICENSES
    }

    private companion object {
        /**
         * One line per library: name — licence, as each artifact's POM declares it. Kept here
         * rather than in res/ because R.java, whose ids the build keeps, has no name for it.
         */
        const val LICENSES = """AndroidX (Activity, AppCompat, Core, Fragment, Lifecycle, Room, WorkManager, RecyclerView, ConstraintLayout, Security and others) — Apache License 2.0
Material Components for Android — Apache License 2.0
Kotlin standard library — Apache License 2.0
Kotlin coroutines — Apache License 2.0
Kotlin atomicfu — Apache License 2.0
JetBrains Java Annotations — Apache License 2.0
OkHttp — Apache License 2.0
Okio — Apache License 2.0
Tink — Apache License 2.0
Gson — Apache License 2.0
Guava ListenableFuture — Apache License 2.0
JSpecify — Apache License 2.0"""
    }
}
