/*
 * Fetches oEmbed title and thumbnail for one link on a background thread, then on the UI thread
 * stores them on the host if that link is still current and patches pending jobs for the same
 * link.
 */
package com.weltaza.khattaf2

import java.net.URLEncoder

/** oEmbed fetch for a link; results are posted back to the UI thread. */
internal class OembedFetchTask(private val u: String, private val host: MainActivity) : () -> Unit {

    override fun invoke() {
        try {
            val ue=URLEncoder.encode(u,"UTF-8")
            val c=java.net.URL("https://www.youtube.com/oembed?url=$ue&format=json").openConnection() as java.net.HttpURLConnection
            c.connectTimeout=6000; c.readTimeout=6000
            val j= org.json.JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use{it.readText()})
            val t=j.optString("title","").takeIf{it.isNotEmpty()}
            val th=j.optString("thumbnail_url","").takeIf{it.isNotEmpty()}
            // Results are applied on the UI thread, and the oembedUrl check drops answers for a
            // link that has since been replaced.
            host.ui.post{
                if(host.oembedUrl==u){host.oembedTitle=t; host.oembedThumb=th}
                // Fill in title/thumbnail of pending jobs for this link that still show the raw URL.
                if(t!=null||th!=null){
                    var changed=false
                    for(x in Store.jobs)if(!x.done&&x.url==u){
                        // A title is replaced only while it still equals the raw link, so a title
                        // set earlier is kept.
                        if(t!=null&&x.title==u){x.title=t;changed=true}
                        if(th!=null&&x.thumbUrl==null){x.thumbUrl=th;changed=true}
                    }
                    if(changed){host.jobsSig=""; host.refreshJobs()}
                }
            }
        } catch(_:Throwable){}
    }
}
