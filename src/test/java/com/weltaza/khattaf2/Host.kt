package com.weltaza.khattaf2

import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import kotlin.random.Random
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in site from stubs/ on a free port of this machine, serving a folder of test files. */
object Site {
    val dir: File = Files.createTempDirectory("khattaf-site").toFile()
    val port: Int = ServerSocket(0).use { it.localPort }

    init {
        val p = ProcessBuilder("python3", File("stubs/site.py").absolutePath, "$port", dir.absolutePath)
            .redirectErrorStream(true).redirectOutput(File(dir.parentFile, "khattaf-site-$port.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy(); dir.deleteRecursively() })
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "site did not start" }; Thread.sleep(50)
        }
    }

    fun url(name: String) = "http://127.0.0.1:$port/$name"

    /** A file of random bytes; its link. */
    fun file(name: String, size: Int): String { File(dir, name).writeBytes(Random.nextBytes(size)); return url(name) }

    /** A DASH manifest listing a video-only and an audio-only file by BaseURL; its link. */
    fun mpd(name: String, height: Int, video: String, audio: String): String {
        File(dir, name).writeText("""<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static"
 mediaPresentationDuration="PT10S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011"><Period>
<AdaptationSet mimeType="video/mp4"><Representation id="v$height" codecs="avc1.4d401e" height="$height"
 width="${height * 16 / 9}" bandwidth="800000"><BaseURL>$video</BaseURL></Representation></AdaptationSet>
<AdaptationSet mimeType="audio/mp4"><Representation id="a128" codecs="mp4a.40.2" bandwidth="128000">
<BaseURL>$audio</BaseURL></Representation></AdaptationSet></Period></MPD>""")
        return url(name)
    }
}

/** Android's part of a run: the main looper turns, and the service that the app starts runs. */
class Host {
    val app = RuntimeEnvironment.getApplication()
    private var svc: DownloadService? = null
    private var startId = 0

    /** Runs the main looper (its clock too) and each service start until cond holds. */
    fun until(seconds: Long = 90, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            services()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out; jobs: " + Store.jobs.map { it.status + " " + it.error } }
            Thread.sleep(40)
        }
    }

    fun ready() { until { App.ready || App.initError != null }; check(App.ready) { "engine: " + App.initError } }

    /** Hands each started service intent to the one service instance, as Android does. */
    fun services() {
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: return
            val s = svc ?: Robolectric.buildService(DownloadService::class.java, i).create().get().also { svc = it }
            s.onStartCommand(i, 0, ++startId)
        }
    }

    fun action(action: String, j: Job) =
        app.startService(Intent(app, DownloadService::class.java).setAction(action).putExtra("job", j.id))
}
