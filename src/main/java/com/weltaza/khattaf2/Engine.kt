/*
 * Keeps one Python process running engine_server.py and exchanges one JSON line per request and
 * per reply over its stdin and stdout. start launches it and marks it ready only after a first
 * line with ok=1. info sends an info request and, if that throws, restarts the process and tries
 * once more. One lock guards the process, reader, writer and generation counter. A watchdog kills
 * a request's process after 100 seconds without a reply. Replies are unpacked into the info
 * object, with client summary fields added.
 */
package com.weltaza.khattaf2

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.concurrent.thread
import org.json.JSONObject

/** محرك yt-dlp مقيمٌ في الذاكرة (engine_server.py) */
object Engine {
    /**
     * Set only after a good hello; cleared by restart or by a watchdog timeout, and request
     * refuses to run while false.
     */
    @Volatile var ready = false
    @Volatile var lastError: String? = null
    private var proc: Process? = null
    private var out: BufferedReader? = null
    private var stdinWriter: BufferedWriter? = null
    /**
     * Bumped on each launch so a watchdog can tell whether the process it captured is still
     * current.
     */
    private var gen = 0
    private val lock = Any()

    fun start(ctx: Context) {
        synchronized(lock) {
            if (proc != null) return   // يعمل بالفعل
            var started: Process? = null
            try {
                val py = File(ctx.applicationInfo.nativeLibraryDir, "libpython.so")
                val pkg = Diag.root(ctx)
                val script = File(ctx.filesDir, "engine_server.py")
                // The script is copied from assets on every start, overwriting the earlier copy,
                // since the interpreter is given a file path.
                ctx.assets.open("engine_server.py").use { ins ->
                    script.outputStream().use { outp -> ins.copyTo(outp) }
                }
                val usr = File(pkg, "packages/python/usr")
                // Library path lists the usr/lib of python, ffmpeg and aria2c under Diag.root, in
                // that order, joined by colons.
                val libPath = listOf("python", "ffmpeg", "aria2c")
                    .joinToString(":") { File(pkg, "packages/$it/usr/lib").absolutePath }
                val pb = ProcessBuilder(py.absolutePath, "-u", script.absolutePath)
                val env = pb.environment()
                env["LD_LIBRARY_PATH"] = libPath
                env["PYTHONHOME"] = usr.absolutePath
                env["HOME"] = usr.absolutePath
                env["SSL_CERT_FILE"] = File(usr, "etc/tls/cert.pem").absolutePath
                env["TMPDIR"] = ctx.cacheDir.absolutePath
                env["YTDLP_PATH"] = File(pkg, "yt-dlp/yt-dlp").absolutePath
                env["PATH"] = (System.getenv("PATH") ?: "") + ":" + ctx.applicationInfo.nativeLibraryDir
                System.getenv("LD_PRELOAD")?.let { env["LD_PRELOAD"] = it }
                val p = pb.start()
                started = p
                gen++
                thread(name = "engine-stderr") {
                    try { p.errorStream.bufferedReader().forEachLine { Diag.engineLog(it) } }
                    catch (_: Throwable) {}
                }
                val br = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8), 1 shl 13)
                // Blocks until the child prints its first line; end of stream means it exited
                // before greeting.
                val hello = br.readLine() ?: throw IOException("engine server closed on start")
                val h = try { JSONObject(hello) } catch (t: Throwable) {
                    throw IOException("engine hello bad: " + hello.take(200))
                }
                if (h.optInt("ok") != 1) throw IOException("engine hello failed")
                proc = p
                out = br
                stdinWriter = BufferedWriter(OutputStreamWriter(p.outputStream, Charsets.UTF_8), 1 shl 13)
                ready = true
                lastError = null
            } catch (t: Throwable) {
                lastError = t.toString()
                // proc is still null on this path, so this destroys the process just started.
                try { (proc ?: started)?.destroy() } catch (_: Throwable) {}
                proc = null; out = null; stdinWriter = null
            }
        }
    }

    /**
     * Tears down under the lock, then calls start outside it; start returns early if another
     * thread launched a process in between.
     */
    fun restart(ctx: Context) {
        synchronized(lock) { 
            try { proc?.destroy() } catch (_: Throwable) {}
            proc = null; out = null; stdinWriter = null
            ready = false
        }
        start(ctx)
    }

    fun info(ctx: Context, url: String): JSONObject {
        try {
            return request(ctx, url)
        } catch (t: Throwable) {
            restart(ctx)   // أنبوب انكسر/انعقد → أعِد التشغيل
            // After a failed restart, lastError holds the start failure.
            if (!ready) throw IOException("المحرك مش شغال: ${lastError ?: t.message}")
            return request(ctx, url)
        }
    }

    private fun request(ctx: Context, url: String): JSONObject {
        val w: BufferedWriter; val r: BufferedReader; val p: Process; val g: Int
        synchronized(lock) {
            if (!ready || proc == null) throw IOException("engine not ready")
            w = stdinWriter!!; r = out!!; p = proc!!; g = gen
        }
        // One-element array so the watchdog thread sees the flag set once the reply arrives.
        val done = booleanArrayOf(false)
        val wd = thread(start = false, name = "engine-wd") {   // مراقب: لا يسمح للطلب أن يسكت إلى ما لا نهاية
            try { Thread.sleep(100_000) } catch (_: Throwable) {}
            if (!done[0]) { try { p.destroy() } catch (_: Throwable) {} 
                         // State is cleared only if gen still matches, so a late watchdog never
                         // disables a newer process.
                         synchronized(lock) { if (gen == g) { proc = null; ready = false } } }
        }
        val cmd = JSONObject().apply { put("cmd", "info"); put("url", url)
            if (!Merger.supported()) put("nomerge", true) }
        // Write and read share one lock so each reply pairs with its request. Concurrent calls are
        // serialized, and the watchdog starts only once this request holds the lock.
        val reply = synchronized(lock) {
            wd.start()
            w.write(cmd.toString()); w.newLine(); w.flush()
            r.readLine()
        }
        done[0] = true
        // Null means the child closed stdout, for example after the watchdog destroyed it; info
        // then restarts and retries.
        if (reply == null) throw IOException("engine closed")
        val resp = JSONObject(reply)
        // Any ok other than 1 throws with the engine's err text, which info also catches and
        // retries.
        if (resp.optInt("ok") != 1) throw RuntimeException(resp.optString("err", "engine error"))
        val infoObj = resp.getJSONObject("json")
        // ونضم العميل الذي نجح وأسباب فشل العملاء الآخرين
        infoObj.put("__client", resp.optString("client", ""))
        val ce = resp.optJSONObject("client_errors")
        if (ce != null && ce.length() > 0) {
            val parts = ArrayList<String>()
            for (k in ce.keys()) {
                // Each error is cut to 120 characters as "client: error", and entries are joined
                // with " | ".
                parts.add(k + ": " + ce.optString(k).take(120)) }
            infoObj.put("__client_errors", parts.joinToString(" | "))
        }
        // تقرير كامل لكل العملاء (نجاح + المستويات، أو سبب الفشل)
        val rep = resp.optJSONArray("clients_report")
        if (rep != null && rep.length() > 0) {
            val parts = ArrayList<String>()
            for (i in 0 until rep.length()) {
                val e = rep.optJSONObject(i) ?: continue
                val c = e.optString("client", "?")
                if (e.has("err")) {
                    parts.add(c + "✗(" + e.optString("err").take(80) + ")")
                } else {
                    // E.g. tv with prog 720, pmax 1080, vonly 1080, vmax 2160, audio 3 renders as
                    // tv✓(ج720/1080p ف1080/2160p ص3); failures render as client✗(error up to 80
                    // chars).
                    parts.add(c + "✓(ج" + e.optInt("prog") + "/" + e.optInt("pmax") + "p " +
                              "ف" + e.optInt("vonly") + "/" + e.optInt("vmax") + "p " +
                              "ص" + e.optInt("audio") + ")")
                }
            }
            infoObj.put("__clients", parts.joinToString(" · "))
        }
        return infoObj
    }
}
