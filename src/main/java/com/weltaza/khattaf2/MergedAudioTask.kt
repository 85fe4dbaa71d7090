package com.weltaza.khattaf2

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

internal class MergedAudioTask(val job: Job, val aTmp: java.io.File, val da: AtomicLong, val aRef: AtomicReference<DirectDownloader.State>, val errRef: AtomicReference<Throwable?>, val dv: AtomicLong, val tot: Long, val lastT: Ref.LongRef, val lastDone: Ref.LongRef) : Function0<Unit> {
    override fun invoke() {
        // `da` is passed twice, as the audio counter and as this part's own counter. `audioUrl!!`
        // throws if the job has no audio URL.
        DownloadService.Companion.runMergedPart(errRef, dv, da, job, tot, lastT, lastDone, job.audioUrl!!, job.audioHeaders, aTmp, job.audioExpected, da, job.resumeStateA, aRef)
    }
}
