package com.weltaza.khattaf2

import kotlin.jvm.internal.Ref

internal class YtProgressCallback(val firstCb: Ref.BooleanRef, val tCb: Long, val useDirect: Boolean, val job: Job, val service: DownloadService) : Function3<Float, Long, String?, Unit> {
    override fun invoke(f: Float, left: Long, s: String?) {
        // The first callback logs how long it took since `tCb`, and only once.
        if (!firstCb.element) {
            firstCb.element = true
            Diag.tlog("yt: firstProgress=" + (System.currentTimeMillis() - tCb) + "ms direct=" + useDirect)
        }
        // A negative fraction means unknown, so the last progress value is kept.
        if (f >= 0f) { job.progress = f; }
        if (left > 0) job.eta = DownloadService.fmtEta(left)
        if (s != null) service.parseProgressLine(job, s)
    }
}
