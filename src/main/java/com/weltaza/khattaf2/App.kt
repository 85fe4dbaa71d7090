/*
 * Application startup loads Store, installs a crash handler and starts two background threads. The
 * handler opens CrashActivity with the thread name and stack trace, then passes the crash on to
 * the earlier handler. The engine-init thread prepares YoutubeDL and Engine, and reports the
 * outcome through the companion's volatile ready and initError fields, which other threads can
 * poll.
 */
package com.weltaza.khattaf2

import android.app.Application
import android.content.Intent
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import kotlin.concurrent.thread

open class App : Application() {
    companion object {
        @Volatile var ready = false
        @Volatile var initError: String? = null
    }

    override fun onCreate() {
        super.onCreate()
        Store.load(this)
        // Keep the earlier handler so the crash still reaches it after the trace screen is
        // launched.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                val i = Intent(this, CrashActivity::class.java)
                i.putExtra("trace", "thread=" + t.name + "\n" + sw.toString())
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(i)
                // The short pause gives the activity start time to go out before the earlier
                // handler runs. Any failure here is swallowed so that handler is still called.
                Thread.sleep(800)
            } catch (x: Throwable) {}
            prev?.uncaughtException(t, e)
        }
        // The self-test waits four seconds and ignores any failure.
        thread(name = "selftest") {
            try { Thread.sleep(4000); Diag.selfTest(this) } catch (t: Throwable) {}
        }
        thread(name = "engine-init") {
            try {
                Diag.wipeIfNewInstall(this)
                YoutubeDL.getInstance().init(this)
                val py = File(Diag.root(this), "packages/python")
                // If the python package folder exists but Diag.libOk returns false, the whole root
                // is deleted and init runs once more.
                if (py.exists() && !Diag.libOk(this)) {
                    Diag.root(this).deleteRecursively()
                    YoutubeDL.getInstance().init(this)
                }
                Engine.start(this)
                // This thread sets exactly one of ready or initError. initError holds either the
                // engine's last error or a full stack trace.
                if (Engine.ready) ready = true else initError = "engine server: " + Engine.lastError
            } catch (t: Throwable) {
                val sw = java.io.StringWriter()
                t.printStackTrace(java.io.PrintWriter(sw))
                initError = sw.toString()
            }
        }
    }
}
