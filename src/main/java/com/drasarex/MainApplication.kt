/*
 * Installs Timber's debug tree at startup so Timber calls reach Logcat.
 */
package com.drasarex

import android.app.Application
import timber.log.Timber

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }

}
