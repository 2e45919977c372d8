/*
 * Creates the app-wide crash reporter once the application starts, for the direct-download
 * channel, with its telemetry endpoint overridable by a system property.
 */
package com.albenix.chat

import android.app.Application

class AlbenixApplication : Application() {
    lateinit var reporter: AlbenixCrashReporter
        private set
    override fun onCreate() {
        super.onCreate()
        reporter = AlbenixCrashReporter(this, "android_direct", "2.0.0", System.getProperty("albenix.telemetry.endpoint", "https://telemetry.example/functions/v1/crash-report"))
    }
}
