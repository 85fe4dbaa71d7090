/*
 * Handles a job's resolve result: the job fails on an error or when no format fits its preset;
 * otherwise metadata and picked URLs go onto the job, it is queued and the download service
 * starts.
 */
package com.weltaza.khattaf2

import org.json.JSONObject

internal class ResolveJobCallback(private val j: Job, private val host: MainActivity) : (JSONObject?, Throwable?) -> Unit {
    override fun invoke(obj: JSONObject?, e: Throwable?) {
        // A job cancelled while resolving is left untouched.
        if (j.cancelled) return
        if (obj == null) {
            j.failed = true; j.done = true; j.status = "فشل"
            j.error = host.friendly(e ?: RuntimeException("فشل الجلب"))
            host.jobsSig = ""; host.refreshJobs()
            return
        }
        val pk = MainActivity.pickFmt(obj, j.preset)
        j.debug = MainActivity.diagLine(obj, pk)
        // "none" means nothing usable exists, which fails the job rather than falling back.
        if (pk.sel == "none") {
            j.failed = true; j.done = true; j.status = "فشل"
            j.error = "الموقع مش بيدّي نسخة جاهزة من الفيديو ده للشبكة دي دلوقتي. جرب تاني بعد شوية أو من شبكة تانية."
            host.jobsSig = ""; host.refreshJobs()
            return
        }
        obj.optString("title", "").takeIf { it.isNotEmpty() }?.let { j.title = it }
        obj.optString("thumbnail", "").takeIf { it.isNotEmpty() }?.let { j.thumbUrl = it }
        j.vid = obj.optString("id", ""); j.dur = obj.optInt("duration", 0)
        // Video fields are set only when a URL was picked, and audio fields only when a separate
        // audio URL was.
        pk.url?.let { j.directUrl = it; j.headers = pk.headers; j.expected = pk.size; j.ext = pk.ext }
        pk.aUrl?.let { j.audioUrl = it; j.audioHeaders = pk.aHeaders; j.audioExpected = pk.aSize }
        j.formatSel = pk.sel; j.label = pk.label
        MainActivity.shortLivedUrls(j, pk)
        j.status = "في الانتظار"
        if (pk.fallback) host.toast("الجودة المطلوبة مش متاحة، هنزّل " + pk.label)
        host.jobsSig = ""; host.refreshJobs()
        // The job is queued and the list refreshed before the service starts.
        DownloadService.start(host)
    }
}
