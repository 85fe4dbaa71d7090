package com.weltaza.khattaf2

import com.yausername.youtubedl_android.YoutubeDL
import java.io.File

/**
 * The host's part that Android plays for the real App: the native libraries (here the stand-ins
 * in stubs/) sit in nativeLibraryDir, and every start is a fresh process, so the state that an
 * earlier test's process left (library, engine, jobs) goes first.
 */
class HostApp : App() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        YoutubeDL::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        Engine.restart(this)
        App.ready = false; App.initError = null
        Store.jobs.clear(); Store.forceYt = false
        Thread.setDefaultUncaughtExceptionHandler(null)
        synchronized(MainActivity.fetchLock) { MainActivity.fetchCbs.clear() }
        super.onCreate()
    }
}
