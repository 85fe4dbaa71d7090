/*
 * Keeps the in-memory job list and persists it as a JSON array in jobs.json under the app files
 * directory. save writes every field of each job and stores absent optional texts as JSON null.
 * load rebuilds Job objects from that array, but only while the list is still empty. Both methods
 * swallow every error, so a load that fails partway keeps the jobs it had already added.
 */
package com.weltaza.khattaf2

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * حفظ وتحميل الجوبات في filesDir/jobs.json.
 */
object Store {

    private const val FILE = "jobs.json"
    /**
     * CopyOnWriteArrayList lets save iterate while other threads add or remove jobs, because each
     * change copies the backing array.
     */
    val jobs = CopyOnWriteArrayList<Job>()
    /**
     * Volatile makes writes visible across threads; this flag is never written to jobs.json.
     */
    @Volatile var forceYt = false

    fun save(ctx: Context) {
        try {
            val arr = JSONArray()
            for (j in jobs) arr.put(JSONObject().apply {
                put("id", j.id); put("url", j.url); put("title", j.title)
                put("formatSel", j.formatSel); put("label", j.label)
                put("audioOnly", j.audioOnly); put("vid", j.vid)
                put("ext", j.ext); put("thumbUrl", j.thumbUrl ?: JSONObject.NULL)
                put("dur", j.dur); put("preset", j.preset)
                put("status", j.status); put("done", j.done)
                put("failed", j.failed); put("cancelled", j.cancelled)
                put("error", j.error ?: JSONObject.NULL)
                put("file", j.file ?: JSONObject.NULL); put("fileSize", j.fileSize)
                put("doneAt", j.doneAt); put("savedAt", j.savedAt)
                put("galleryUri", j.galleryUri ?: JSONObject.NULL)
                put("resolution", j.resolution ?: JSONObject.NULL)
            })
            // The whole file is rewritten on every save.
            File(ctx.filesDir, FILE).writeText(arr.toString())
        } catch (_: Throwable) {} // فشل الحفظ بيتجاهل
    }

    /** A stored JSON null reads back as null, like an empty text. */
    private fun JSONObject.optText(k: String): String? = if (isNull(k)) null else optString(k).ifEmpty { null }

    fun load(ctx: Context) {
        try {
            // This guard stops a repeated load from appending duplicates onto an already filled
            // list.
            if (jobs.isNotEmpty()) return
            val f = File(ctx.filesDir, FILE)
            if (!f.exists()) return
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                // url, title, formatSel, label and audioOnly are read with get*, so a missing one
                // throws and ends the load at that entry. A missing id gets a fresh id built from
                // "job" plus nanoTime.
                val j = Job(
                    url = o.getString("url"), title = o.getString("title"),
                    formatSel = o.getString("formatSel"), label = o.getString("label"),
                    audioOnly = o.getBoolean("audioOnly"), vid = o.optString("vid", ""),
                    ext = o.optString("ext", "mp4"), thumbUrl = o.optText("thumbUrl"),
                    dur = o.optInt("dur", 0), preset = o.optInt("preset", 0),
                    jobId = o.optString("id", "job" + System.nanoTime())
                ).apply {
                    done = o.optBoolean("done", false)
                    failed = o.optBoolean("failed", false)
                    cancelled = o.optBoolean("cancelled", false)
                    // أي جوب مخلصش بيرجع متوقف مؤقتاً، وبيتصفّر التقدم وحالة الاستئناف.
                    if (!done) {
                        paused = true; status = "متوقف مؤقتا"
                        progress = 0f; doneBytes = 0; totalBytes = 0; resumeState = null
                    } else status = o.optString("status", "")
                    error = o.optText("error")
                    file = o.optText("file")
                    fileSize = o.optLong("fileSize", 0)
                    doneAt = o.optLong("doneAt", 0)
                    savedAt = o.optLong("savedAt", 0)
                    galleryUri = o.optText("galleryUri")
                    resolution = o.optText("resolution")
                }
                jobs.add(j)
            }
        } catch (_: Throwable) {}
    }
}
