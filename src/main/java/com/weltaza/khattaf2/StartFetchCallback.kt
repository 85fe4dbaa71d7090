/*
 * Applies a fetch result to the main screen: it shows an error, or stores the JSON, updates the
 * quality chips and shows the result, using oEmbed data for a missing title or thumbnail.
 */
package com.weltaza.khattaf2

import android.view.View

import org.json.JSONObject

internal class StartFetchCallback(private val seq: Int, private val host: MainActivity, private val u: String) : (JSONObject?, Throwable?) -> Unit {
    override fun invoke(obj: JSONObject?, e: Throwable?) {
        // Only the callback whose seq matches host.fetchSeq is applied.
        if (seq != host.fetchSeq) return
        host.fetching = false
        if (obj == null) {
            host.statusTv.text = "ما قدرتش أجيب الفيديو:\n" + host.friendly(e ?: RuntimeException("فشل"))
            return
        }
        host.curJson = obj
        host.qAvail = host.computeAvail(obj)
        val qList = listOf(0, 720, 480, 360, -1)
        // qAvail is indexed by the preset's position in qList; for example 720 at index 1 resets
        // to 0 when qAvail[1] is false.
        if (!host.qAvail!![qList.indexOf(host.chosenPreset)]) host.chosenPreset = 0
        host.styleQChips()
        val ytTitle = obj.optString("title", "").ifEmpty { if (host.oembedUrl == u) host.oembedTitle else null }
        val ytThumb = obj.optString("thumbnail", "").takeIf { it.isNotEmpty() } ?: if (host.oembedUrl == u) host.oembedThumb else null
        host.statusTv.text = ""
        host.resultHeading.visibility = View.VISIBLE
        host.showResult(ytTitle ?: "فيديو", ytThumb, obj.optInt("duration", 0), obj)
    }
}
