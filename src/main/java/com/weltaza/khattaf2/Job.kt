/*
 * Holds one download's request settings together with its live state. The constructor values
 * describe what to fetch and how, while the volatile fields are written as the download runs and
 * read from other threads, which see each latest write. A second set of URL, headers, expected
 * size and resume state sits beside the main stream's.
 */
package com.weltaza.khattaf2

class Job(val url: String, var title: String, var formatSel: String, var label: String,
          val audioOnly: Boolean, var vid: String = "", var ext: String = "mp4",
          var directUrl: String? = null, var headers: Map<String, String>? = null,
          var expected: Long = 0, var thumbUrl: String? = null, var dur: Int = 0,
          var preset: Int = 0,
          val jobId: String = "job${System.nanoTime()}") {
    /**
     * Copies jobId, whose default is built from System.nanoTime() for each new instance unless a
     * caller passes one.
     */
    val id: String = jobId
    @Volatile var status = "في الانتظار"
    @Volatile var progress = 0f
    @Volatile var done = false
    @Volatile var failed = false
    @Volatile var cancelled = false
    @Volatile var paused = false
    @Volatile var error: String? = null
    @Volatile var file: String? = null
    @Volatile var speed: String? = null
    @Volatile var eta: String? = null
    @Volatile var totalBytes: Long = 0
    @Volatile var doneBytes: Long = 0
    @Volatile var fileSize: Long = 0
    @Volatile var doneAt: Long = 0
    @Volatile var ytPath = false
    @Volatile var savedAt: Long = 0
    @Volatile var debug: String? = null
    @Volatile var resolution: String? = null
    @Volatile var mergeStage = 0

    /**
     * These are not volatile, unlike the status fields above.
     */
    var audioUrl: String? = null
    var audioHeaders: Map<String, String>? = null
    var audioExpected: Long = 0
    var resumeState: DirectDownloader.State? = null
    var resumeStateA: DirectDownloader.State? = null

    var galleryUri: String? = null
}
