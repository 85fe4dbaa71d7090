/*
 * Worker task that waits for the engine, fetches JSON for url and saves a successful result to the
 * cache. It then delivers the result or the error, on MainActivity.sui, to every callback
 * registered for that url in MainActivity.fetchCbs.
 */
package com.weltaza.khattaf2

import android.content.Context
import org.json.JSONObject

class RequestFetchTask(private val ctx: Context, private val url: String) : () -> Unit {
    override fun invoke() {
            var res: JSONObject? = null
            var err: Throwable? = null
            try {
                val wt0 = System.currentTimeMillis()
                var waited = 0
                // Polls every 500 ms for at most 240 rounds, about 120 s. It stops early once
                // App.initError is set.
                while (!App.ready && App.initError == null && waited < 240) { Thread.sleep(500); waited++ }
                val wt1 = System.currentTimeMillis()
                if (!App.ready) throw RuntimeException("المحرك مش جاهز: ${App.initError}")
                res = MainActivity.fetchJson(ctx, url)
                Diag.tlog("fetch: engineWait=${wt1 - wt0}ms extract=${System.currentTimeMillis() - wt1}ms")
            } catch (t: Throwable) { err = t }
            res?.let { MainActivity.saveCache(ctx, url, it) }
            // Removing the list under fetchLock gives it to this task alone. If no callbacks are
            // registered, nothing is posted.
            val subs = synchronized(MainActivity.fetchLock) { MainActivity.fetchCbs.remove(url) } ?: return
            val result = res
            val error = err
            MainActivity.sui.post {
                for (f in subs) f(result, error)
            }
    }
}
