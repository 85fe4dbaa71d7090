package com.weltaza.khattaf2

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.util.zip.ZipFile

/** تشخيص المحرك: سجلات، فحص ذاتي، إصلاح ملفات yt-dlp التالفة، وتقرير. */
object Diag {
    private const val KEEP = 200
    private val engineLines = ArrayDeque<String>()
    private val timeLines = ArrayDeque<String>()

    /** The library's own folder: python, ffmpeg, aria2c and yt-dlp are unpacked here. */
    fun root(ctx: Context) = File(ctx.noBackupFilesDir, "youtubedl-android")

    /** After a new install or an update the library's folder is wiped once, so it unpacks afresh. */
    fun wipeIfNewInstall(ctx: Context) {
        val stamp = ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
        val prefs = ctx.getSharedPreferences("diag", Context.MODE_PRIVATE)
        if (prefs.getLong("installed", -1L) == stamp) return
        root(ctx).deleteRecursively()
        prefs.edit().putLong("installed", stamp).apply()
        tlog("wipe: new install $stamp")
    }

    /** Whole when every file of the python package zip stands unpacked at its size. */
    fun libOk(ctx: Context): Boolean = try {
        val py = File(root(ctx), "packages/python")
        ZipFile(File(ctx.applicationInfo.nativeLibraryDir, "libpython.zip.so")).use { z ->
            z.entries().asSequence().all { e -> e.isDirectory || File(py, e.name).length() == e.size }
        }
    } catch (t: Throwable) { false }

    fun selfTest(ctx: Context) {
        var waited = 0
        while (!App.ready && App.initError == null && waited < 240) { Thread.sleep(500); waited++ }
        tlog("selftest: engine " + (if (Engine.ready) "answers" else "silent: " + (App.initError ?: Engine.lastError)) +
             " libOk=" + libOk(ctx))
    }

    private fun keep(q: ArrayDeque<String>, tag: String, line: String) {
        synchronized(q) { q.addLast(line); while (q.size > KEEP) q.removeFirst() }
        try { Log.i(tag, line) } catch (_: Throwable) {}
    }

    fun engineLog(line: String) = keep(engineLines, "khattaf-engine", line)
    fun tlog(line: String) = keep(timeLines, "khattaf-time", line)

    /** An error text that means damaged yt-dlp or python files. */
    fun isCorrupt(msg: String?): Boolean {
        val s = (msg ?: return false).lowercase()
        return listOf("badzipfile", "bad zip", "not a zip file", "zipimport", "no module named",
            "importerror", "syntaxerror", "bad magic number", "bad marshal data").any { it in s }
    }

    /** Reinstalls yt-dlp from the copy packaged with the app. */
    fun healEngine(ctx: Context) {
        try {
            val f = File(root(ctx), "yt-dlp/yt-dlp")
            f.parentFile?.mkdirs()
            ctx.resources.openRawResource(R.raw.ytdlp).use { i -> f.outputStream().use { i.copyTo(it) } }
            tlog("heal: yt-dlp reinstalled, ${f.length()} bytes")
        } catch (t: Throwable) { tlog("heal failed: $t") }
    }

    fun report(ctx: Context): String {
        val sb = StringBuilder()
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append(" abis=").append(Build.SUPPORTED_ABIS.joinToString(",")).append('\n')
        val nat = File(ctx.applicationInfo.nativeLibraryDir ?: "")
        sb.append("native ").append(nat).append(": ")
            .append(nat.listFiles()?.joinToString(", ") { it.name + "=" + it.length() } ?: "-").append('\n')
        val r = root(ctx)
        sb.append("root ").append(r).append('\n')
        r.walkTopDown().maxDepth(3).filter { it.isFile }.take(60).forEach {
            sb.append("  ").append(it.relativeTo(r)).append(' ').append(it.length()).append('\n')
        }
        sb.append("engine: ").append(Engine.lastError).append('\n')
        sb.append("init: ").append(App.initError).append('\n')
        for ((name, q) in listOf("engine log" to engineLines, "timing" to timeLines)) {
            sb.append(name).append(":\n")
            synchronized(q) { q.toList() }.takeLast(20).forEach { sb.append("  ").append(it).append('\n') }
        }
        return sb.toString()
    }
}
