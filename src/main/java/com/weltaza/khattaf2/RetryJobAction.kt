/*
 * Clears a job's failure, progress and resume state for a retry. A job with no directUrl is sent
 * back to resolveJob. Otherwise the job is marked waiting and DownloadService is started.
 */
package com.weltaza.khattaf2

class RetryJobAction(private val job: Job, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
            job.done = false; job.failed = false; job.cancelled = false; job.paused = false
            job.error = null; job.progress = 0f; job.doneBytes = 0; job.totalBytes = 0
            job.speed = null; job.eta = null; job.resumeState = null; job.ytPath = false
            activity.jobsSig = ""
            if (job.directUrl == null) { job.status = "جاري التجهيز..."; activity.refreshJobs(); activity.resolveJob(job) }
            else { job.status = "في الانتظار"; DownloadService.start(activity); activity.refreshJobs() }
    }
}
