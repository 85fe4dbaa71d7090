/*
 * Callback that receives the fetch result for one job. A missing result or no usable format marks
 * the job failed and reports "fetch" to cb with a null job. Otherwise it copies title, thumbnail,
 * id, duration and the chosen video and audio URLs into the job, marks it waiting and starts
 * DownloadService. The UI refresh and cb are posted to MainActivity.sui, not run on the calling
 * thread.
 */
package com.weltaza.khattaf2

import android.content.Context
import org.json.JSONObject

// يختار الجودة ويجهّز المهمة ويشغّل خدمة التنزيل
class EnqueueResult(private val job: Job, private val preset: Int, private val ctx: Context,
                    private val cb: (Job?, String?) -> Unit) : (JSONObject?, Throwable?) -> Unit {
    override fun invoke(json: JSONObject?, err: Throwable?) {
            // A job cancelled while its fetch ran is left as it is, and cb is never called for it.
            if (job.cancelled) return
            if (json == null) {
                job.failed = true; job.done = true
                job.status = "\u0641\u0634\u0644"
                // The error text is capped at 400 characters.
                job.error = (err?.message ?: "\u0641\u0634\u0644 \u0627\u0644\u062c\u0644\u0628").take(400)
                MainActivity.active?.let { a -> MainActivity.sui.post { a.externalRefresh() } }
                MainActivity.sui.post { cb(null, "fetch") }
                return
            }
            val pick = MainActivity.pickFmt(json, preset)
            job.debug = MainActivity.diagLine(json, pick)
            // A sel of "none" means pickFmt found nothing downloadable, so it is handled like a
            // fetch failure.
            if (pick.sel == "none") {
                job.failed = true; job.done = true; job.status = "\u0641\u0634\u0644"
                job.error = "\u0627\u0644\u0645\u0648\u0642\u0639 \u0645\u0634 \u0628\u064a\u062f\u0651\u064a \u0646\u0633\u062e\u0629 \u062c\u0627\u0647\u0632\u0629 \u0645\u0646 \u0627\u0644\u0641\u064a\u062f\u064a\u0648 \u062f\u0647 \u0644\u0644\u0634\u0628\u0643\u0629 \u062f\u064a \u062f\u0644\u0648\u0642\u062a\u064a. \u062c\u0631\u0628 \u062a\u0627\u0646\u064a \u0628\u0639\u062f \u0634\u0648\u064a\u0629 \u0623\u0648 \u0645\u0646 \u0634\u0628\u0643\u0629 \u062a\u0627\u0646\u064a\u0629."
                MainActivity.active?.let { a -> MainActivity.sui.post { a.externalRefresh() } }
                MainActivity.sui.post { cb(null, "fetch") }
                return
            }
            // An empty title or thumbnail keeps whatever value the job already holds.
            json.optString("title").takeIf { it.isNotEmpty() }?.let { job.title = it }
            json.optString("thumbnail").takeIf { it.isNotEmpty() }?.let { job.thumbUrl = it }
            job.vid = json.optString("id")
            job.dur = json.optInt("duration", 0)
            // Video and audio fields are written only when pick supplies their URL. A pick without
            // aUrl leaves any earlier audio fields unchanged.
            pick.url?.let { job.directUrl = it; job.headers = pick.headers; job.expected = pick.size; job.ext = pick.ext }
            pick.aUrl?.let { job.audioUrl = it; job.audioHeaders = pick.aHeaders; job.audioExpected = pick.aSize }
            job.formatSel = pick.sel; job.label = pick.label
            MainActivity.shortLivedUrls(job, pick)
            job.status = "\u0641\u064a \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631"
            MainActivity.active?.let { a -> MainActivity.sui.post { a.externalRefresh() } }
            // The service starts only after every field above is filled and the status is set to
            // waiting.
            DownloadService.start(ctx)
            MainActivity.sui.post { cb(job, null) }
    }
}
