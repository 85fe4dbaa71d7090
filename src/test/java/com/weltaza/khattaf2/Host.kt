package com.weltaza.khattaf2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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

/** The texts a person sees under v, in order; a field's text in brackets. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is EditText -> listOf("[" + v.text + "]")
    v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The first view under v that matches. */
fun find(v: View, match: (View) -> Boolean): View? = if (match(v)) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

fun findText(v: View, text: String) = find(v) { it is TextView && it !is EditText && it.text.toString() == text } as TextView
fun field(v: View) = find(v) { it is EditText } as EditText

/**
 * An in-test media server on this machine: serves byte arrays by path with ranges (206) unless
 * told to ignore them, slowly when asked, and keeps each request's path and headers.
 */
class TestServer(private val delayMs: Long = 0) {
    @Volatile var ranges = true
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            requests.add(path to ex.requestHeaders.mapValues { it.value.first() })
            val data = files[path]
            if (data == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            val r = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")?.takeIf { ranges }
            val s = r?.groupValues?.get(1)?.toInt() ?: 0
            val e = r?.groupValues?.get(2)?.toIntOrNull()?.coerceAtMost(data.size - 1) ?: (data.size - 1)
            ex.responseHeaders.add("Content-Type", "video/mp4")
            if (r != null) ex.responseHeaders.add("Content-Range", "bytes $s-$e/${data.size}")
            ex.sendResponseHeaders(if (r != null) 206 else 200, (e - s + 1).toLong())
            try {
                ex.responseBody.use { o ->
                    var p = s
                    while (p <= e) { val n = minOf(32768, e - p + 1); o.write(data, p, n); o.flush(); p += n; Thread.sleep(delayMs) }
                }
            } catch (_: java.io.IOException) {}
        }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    fun stop() = server.stop(0)
}

/** An info answer for a link, as the engine gives one, kept in the app's own cache. */
fun cacheInfo(ctx: android.content.Context, link: String, id: String, vararg formats: String) =
    MainActivity.saveCache(ctx, link, org.json.JSONObject("""{"id":"$id","title":"$id","formats":[${formats.joinToString(",")}]}"""))
