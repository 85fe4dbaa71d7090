/*
 * Retries every 100 ms, about 50 times through the shared tries counter, until the job appears,
 * then plays its fly animation; otherwise calls show(1).
 */
package com.weltaza.khattaf2

import android.view.ViewGroup

internal class PlayFlyPoll(private val tries: IntArray, private val rootView: ViewGroup, private val host: MainActivity, private val jobId: String) : Runnable {
    override fun run() {
        val jj = Store.jobs.firstOrNull { it.id == jobId }
        if (jj == null) { if (tries[0]++ < 50) rootView.postDelayed(this, 100) else host.show(1); return }
        host.playFlyAnim(jj, rootView)
    }
}
