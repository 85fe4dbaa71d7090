/*
 * Retries every 100 ms, about 50 times through its tries counter, until the job appears, then
 * plays its fly animation; otherwise calls show(1).
 */
package com.weltaza.khattaf2

import android.view.ViewGroup

internal class PlayFlyPoll(private val rootView: ViewGroup, private val host: MainActivity, private val jobId: String) : Runnable {
    private var tries = 0

    override fun run() {
        val job = Store.jobs.firstOrNull { it.id == jobId }
        if (job == null) { if (tries++ < 50) rootView.postDelayed(this, 100) else host.show(1); return }
        host.playFlyAnim(job, rootView)
    }
}
