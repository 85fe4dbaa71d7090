package com.weltaza.khattaf2

internal class YtProgressCallback(val startedAt: Long, val useDirect: Boolean, val job: Job, val service: DownloadService) : (Float, Long, String?) -> Unit {
    private var firstSeen = false

    override fun invoke(f: Float, left: Long, s: String?) {
        // The first callback logs how long it took since `startedAt`, and only once.
        if (!firstSeen) {
            firstSeen = true
            Diag.tlog("yt: firstProgress=" + (System.currentTimeMillis() - startedAt) + "ms direct=" + useDirect)
        }
        // A negative fraction means unknown, so the last progress value is kept.
        if (f >= 0f) job.progress = f
        if (left > 0) job.eta = DownloadService.fmtEta(left)
        if (s != null) service.parseProgressLine(job, s)
    }
}
