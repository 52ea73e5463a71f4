package com.alledor.live.tv

import android.app.Application
import androidx.work.Configuration
import app.di.component.AppComponent

class MovieApplication : Application(), Configuration.Provider {
    lateinit var component: AppComponent

    override fun onCreate() {
        super.onCreate()
        component = AppComponent(this)
    }

    /** WorkManager starts from here: this build merges no library manifests. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
