/*
 * Takes byte counts from a DirectDownloader and copies them into a Job as done bytes, total and
 * percentage, and adds a formatted speed and time left once at least a second has passed.
 */
package com.weltaza.khattaf2

internal class DirectProgressSink(private val job: Job) : DirectDownloader.Sink {
    private var lastT = System.currentTimeMillis()
    private var lastDone = 0L

    override fun onBytes(done: Long, total: Long) {
        job.doneBytes = done
        if (total > 0) {
            job.totalBytes = total
            job.progress = (done * 100f / total).coerceIn(0f, 100f)
        }
        val now = System.currentTimeMillis()
        if (now - lastT >= 1000) {
            // Bytes per second over the window, e.g. 500000 bytes in 1250 ms gives 400000.
            val bps = (done - lastDone) * 1000 / (now - lastT)
            job.speed = DownloadService.fmtSpeed(bps)
            if (bps > 0 && total > 0) job.eta = DownloadService.fmtEta((total - done) / bps)
            lastDone = done
            lastT = now
        }
    }
}
