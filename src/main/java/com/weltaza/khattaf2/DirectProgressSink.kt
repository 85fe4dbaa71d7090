package com.weltaza.khattaf2

import kotlin.jvm.internal.Ref

internal class DirectProgressSink(
    private val job: Job,
    private val lastT: Ref.LongRef,
    private val lastDone: Ref.LongRef
) : DirectDownloader.Sink {
    override fun onBytes(done: Long, total: Long) {
        job.doneBytes = done
        // A total of zero or less means the size is unknown, so progress is left unchanged.
        if (total > 0) {
            job.totalBytes = total
            job.progress = (done * 100f / total).coerceIn(0f, 100f)
        }
        val now = System.currentTimeMillis()
        // Speed is sampled at most once per second. For example, 2,000,000 bytes in 1,000 ms gives
        // 2,000,000 B/s.
        if (now - lastT.element >= 1000) {
            val bps = (done - lastDone.element) * 1000 / (now - lastT.element)
            job.speed = DownloadService.fmtSpeed(bps)
            if (bps > 0 && total > 0) job.eta = DownloadService.fmtEta((total - done) / bps)
            lastDone.element = done
            lastT.element = now
        }
    }
}
