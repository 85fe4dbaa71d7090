/*
 * Drives the download service through whole jobs against a local TestServer and the Site helper,
 * with Host turning the main looper and service starts until a condition holds. Most tests store
 * an info answer for a fake link with cacheInfo, queue it the way the app does, and watch the job
 * in Store.jobs, which no longer holds it once it completes. Direct and ranged downloads, pause
 * and resume, cancel, merged video and audio parts, the yt-dlp way, retry, offline waiting and
 * reload after a restart are covered. server is a var because slow tests swap in a throttled one,
 * and the @After method stops whichever is current.
 */
package com.weltaza.khattaf2

import android.app.NotificationManager
import android.content.Context
import android.media.MediaFormat
import android.net.ConnectivityManager
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val host = Host()
    /**
     * A getter, so the folder is asked of DownloadService on each use rather than once when the
     * test object is built.
     */
    private val dir get() = DownloadService.mediaDir(host.app)
    private var server = TestServer()

    /**
     * Blocks until the app's engine is ready; if it reports an init error instead, ready() fails
     * the test before any job is queued.
     */
    @Before fun start() = host.ready()
    @After fun stop() = server.stop()

    /** Queues link as the app does and gives back its job. */
    private fun enqueue(link: String, preset: Int = 0, thumb: String? = null): Job {
        // The trailing callback ignores both of its arguments. Taking last() relies on enqueue
        // appending the new job to the end of Store.jobs.
        MainActivity.enqueue(host.app, link, preset, null, thumb) { _, _ -> }
        return Store.jobs.last()
    }

    /**
     * Builds one format entry with the http protocol. extra is spliced in raw after protocol, so
     * it must start with a comma, as the merged tests' ","vcodec":... strings do.
     */
    private fun fmt(id: String, url: String, ext: String = "mp4", extra: String = "") =
        """{"format_id":"$id","url":"$url","ext":"$ext","protocol":"http"$extra}"""

    @Test fun directWayDownloadsInRangesAndCompletes() {
        // 6 shl 20 is 6,291,456 bytes (6 MiB), large enough that the service fetches it in several
        // byte ranges, which the request count below checks.
        val data = Random.nextBytes(6 shl 20)
        server.files["/big.mp4"] = data
        // A real PNG from the app's resources is served as the thumbnail, so a non-empty .jpg can
        // be written from it.
        server.files["/t.png"] = File("src/main/res/mipmap/ic_launcher.png").readBytes()
        cacheInfo(host.app, "https://example.com/v/1", "big1", fmt("18", server.url("/big.mp4")))
        val j = enqueue("https://example.com/v/1", thumb = server.url("/t.png"))
        // Completion is seen as the job leaving Store.jobs. The Job object keeps its final status,
        // file and progress for the checks that follow.
        host.until { !Store.jobs.contains(j) }
        assertEquals("مكتمل", j.status); assertEquals(100f, j.progress); assertFalse(Store.jobs.contains(j))
        assertArrayEquals(data, File(j.file!!).readBytes())
        assertTrue(server.requests.count { it.first == "/big.mp4" } > 2)   // parallel byte ranges
        // The thumbnail goes under filesDir/thumbs, named after the media file's name with .jpg
        // added.
        assertTrue(File(host.app.filesDir, "thumbs/" + File(j.file!!).name + ".jpg").length() > 0)
        assertNotNull(j.galleryUri); assertTrue(j.savedAt > 0)
        val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "تم التحميل" })
    }

    /**
     * Notification id 1 is the live one that follows a running job. This getter gives null once it
     * has been removed.
     */
    private val live get() = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    /** A slow download, followed on its card and in the live notification, paused from its card. */
    private fun slowJob(mb: Int = 2): Pair<Job, MainActivity> {
        // The delay grows with size, at 20 ms per MiB asked, and the server sleeps after every 32
        // KiB chunk. So 2 MiB is 64 chunks, about 2.6 s if sent in one stream, which leaves time
        // to see progress and press pause.
        server = TestServer(delayMs = 20L * mb)
        server.files["/slow.mp4"] = Random.nextBytes(mb shl 20)
        cacheInfo(host.app, "https://example.com/v/2", "slow2", fmt("18", server.url("/slow.mp4")))
        val j = enqueue("https://example.com/v/2")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // show(1) switches the activity to the page whose job card is read below.
        a.show(1)
        // Waits until the job has a speed and a visible card line starts with the downloading
        // label and a middle dot and contains that speed, so progress has reached the UI.
        host.until { j.speed?.let { sp -> texts(a.window.decorView).any { it.startsWith("بيحمّل · ") && it.contains(sp) } } == true }
        // The live notification text must give the total in MB with one decimal: mb = 2 must show
        // "من 2.0 ميجا · ".
        host.until { live?.extras?.getCharSequence("android.text")?.contains("من $mb.0 ميجا · ") == true }
        findText(a.window.decorView, "إيقاف مؤقت").performClick()
        host.until { j.status == "متوقف مؤقتا" }
        return j to a
    }

    @Test fun pausedDownloadKeepsItsPartAndResumesFromIt() {
        val (j, a) = slowJob()
        // The .part file beside the final path holds the bytes fetched so far. Pausing must keep
        // it, not delete it.
        val part = File(j.file!! + ".part")
        assertTrue(part.length() > 0)
        // Nothing runs, so the service stops and its notification goes and stays gone.
        val t = System.currentTimeMillis(); host.until { System.currentTimeMillis() > t + 2500 }
        // After 2.5 s of turning the looper with nothing running, notification id 1 must be gone
        // and stay gone.
        assertNull(live)
        findText(a.window.decorView, "استئناف").performClick()
        host.until { !Store.jobs.contains(j) }
        assertEquals("مكتمل", j.status)
        assertArrayEquals(server.files["/slow.mp4"], File(j.file!!).readBytes())
        // The last request for the file is the resumed one. Its Range header must start past byte
        // 0, so the service went on from the part instead of starting over.
        val resumedFrom = server.requests.last { it.first == "/slow.mp4" }.second["Range"]!!
        assertTrue(resumedFrom, Regex("bytes=(\\d+)-").find(resumedFrom)!!.groupValues[1].toLong() > 0)
    }

    @Test fun resumeFromAServerThatNowIgnoresRangesStartsOver() {
        val (j, _) = slowJob()
        // From now on the server answers 200 with the whole body even to Range requests. Byte
        // equality below shows the service started the file over instead of appending the full
        // body onto the old part.
        server.ranges = false
        // Resumes through a service intent with the job id, not through the card.
        host.action("resume", j)
        host.until { !Store.jobs.contains(j) }
        assertArrayEquals(server.files["/slow.mp4"], File(j.file!!).readBytes())
    }

    @Test fun pausedRangesResumeWhereEachStopped() {
        // A 6 MiB file is split into ranges. resumeState keeps each range's next position in pos
        // and its last byte in ends.
        val (j, _) = slowJob(6)
        val st = j.resumeState!!
        // There is more than one range, and the first one had moved past its start when the pause
        // came.
        assertTrue(st.pos.size > 1 && st.pos[0] > 0)
        host.action("resume", j)
        host.until { !Store.jobs.contains(j) }
        assertArrayEquals(server.files["/slow.mp4"], File(j.file!!).readBytes())
        // Some request continues range 0 exactly at its saved position, up to its original end.
        assertTrue(server.requests.any { it.second["Range"] == "bytes=${st.pos[0]}-${st.ends[0]}" })
    }

    @Test fun cancelDeletesThePartsAndDropsTheJob() {
        val (j, a) = slowJob()
        // The cancel control is found by its content description, not by its text.
        find(a.window.decorView) { it.contentDescription == "إلغاء" }!!.performClick()
        host.until { !Store.jobs.contains(j) }
        assertEquals("أُلغي", j.status)
        // Cancel leaves the media folder empty: neither a .part file nor a final file is left
        // behind.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    /** The host's part: the media framework knows the tracks of the two parts of name. */
    private fun tracks(name: String) {
        // Registers a 720p AVC video track for name.vpart and a stereo AAC track for name.apart
        // with Robolectric's extractor shadow, so the mux step can read both parts. The random
        // arrays serve as sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(dir, "$name.vpart").absolutePath),
            MediaFormat.createVideoFormat("video/avc", 1280, 720), Random.nextBytes(4000))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(dir, "$name.apart").absolutePath),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), Random.nextBytes(2000))
    }

    @Test fun mergedWayFetchesBothPartsWithTheirHeadersAndMuxes() {
        server.files["/v.mp4"] = Random.nextBytes(300_000); server.files["/a.m4a"] = Random.nextBytes(50_000)
        cacheInfo(host.app, "https://example.com/v/3", "m3",
            fmt("v1", server.url("/v.mp4"), extra = ""","vcodec":"avc1","acodec":"none","height":720,"http_headers":{"X-Part":"video"}"""),
            fmt("a1", server.url("/a.m4a"), "m4a", ""","vcodec":"none","acodec":"mp4a","abr":128,"http_headers":{"X-Part":"audio"}"""))
        // The output is named title, a space, the id in brackets, then .mp4. Here both are m3,
        // giving "m3 [m3].mp4".
        tracks("m3 [m3].mp4")
        val j = enqueue("https://example.com/v/3")
        host.until { !Store.jobs.contains(j) }
        assertEquals("مكتمل", j.status)
        // Only the muxed file remains; neither the .vpart nor the .apart is left.
        assertEquals(listOf("m3 [m3].mp4"), dir.list()!!.toList())
        assertTrue(File(dir, "m3 [m3].mp4").length() > 0)
        // Keys are read as X-part because the JDK HttpServer's Headers normalise a key to an
        // uppercase first letter and lowercase for the rest.
        assertTrue(server.requests.filter { it.first == "/a.m4a" }.all { it.second["X-part"] == "audio" })
        assertTrue(server.requests.filter { it.first == "/v.mp4" }.all { it.second["X-part"] == "video" })
    }

    @Test fun pausedMergeKeepsAFinishedPartAndResumes() {
        // At 40 ms per 32 KiB chunk, the 2 MiB video needs at least 2.5 s in one stream. The
        // 50,000-byte audio is only two chunks, so it can be done before the pause.
        server = TestServer(delayMs = 40)
        server.files["/v.mp4"] = Random.nextBytes(2 shl 20); server.files["/a.m4a"] = Random.nextBytes(50_000)
        cacheInfo(host.app, "https://example.com/v/6", "m6",
            fmt("v1", server.url("/v.mp4"), extra = ""","vcodec":"avc1","acodec":"none","height":720"""),
            fmt("a1", server.url("/a.m4a"), "m4a", ""","vcodec":"none","acodec":"mp4a","abr":128"""))
        tracks("m6 [m6].mp4")
        val j = enqueue("https://example.com/v/6")
        val aPart = File(dir, "m6 [m6].mp4.apart")
        // Waits for the audio part file to appear before pausing.
        host.until { aPart.exists() }
        host.action("pause", j)
        host.until { j.status == "متوقف مؤقتا" }
        assertTrue(aPart.exists())
        host.action("resume", j)
        host.until { !Store.jobs.contains(j) }
        assertEquals("مكتمل", j.status)
        // Exactly one audio request: after the resume, the kept audio part is not fetched again.
        assertEquals(1, server.requests.count { it.first == "/a.m4a" })
        // Only the first video request starts at byte 0, so the resumed request must begin further
        // on.
        assertEquals(1, server.requests.count { it.first == "/v.mp4" && it.second["Range"] == "bytes=0-" })
    }

    @Test fun ytDlpRecordsItsOwnFileBesideAnotherDownload() {
        // forceYt is on while the first job is queued and taken up. It is cleared before the
        // second job, which goes the direct way.
        Store.forceYt = true
        val link = Site.file("yt7.mp4", 300_000)
        // downloaded once before: yt-dlp finds it and writes nothing
        val earlier = File(dir, "yt7 [yt7].mp4").apply { writeBytes(File(Site.dir, "yt7.mp4").readBytes()) }
        // Back-dated by a minute, so this file is older than anything the download beside it
        // writes during the test.
        earlier.setLastModified(System.currentTimeMillis() - 60_000)
        val j = enqueue(link)
        // Waits until the first job is marked as taking the yt-dlp way before switching forceYt
        // off.
        host.until { j.ytPath }
        Store.forceYt = false
        server.files["/d.mp4"] = Random.nextBytes(100_000)
        cacheInfo(host.app, "https://example.com/v/7", "d7", fmt("18", server.url("/d.mp4")))
        val d = enqueue("https://example.com/v/7")
        // The two jobs run side by side. The yt-dlp job must end with the earlier file as its own,
        // not with the file the other download writes.
        host.until { !Store.jobs.contains(j) && !Store.jobs.contains(d) }
        assertEquals("مكتمل", j.status); assertEquals(earlier.absolutePath, j.file)
    }

    @Test fun ytDlpWayRunsTheRealYtDlpWithProgress() {
        Store.forceYt = true
        // 1 shl 20 is 1,048,576 bytes, the size both size fields must report below.
        val link = Site.file("yt.mp4", 1 shl 20)
        val j = enqueue(link)
        host.until { !Store.jobs.contains(j) }
        assertEquals("مكتمل", j.status); assertTrue(j.ytPath)
        // The final file size and the total known during progress must both equal the file's
        // 1,048,576 bytes.
        assertEquals(1L shl 20, j.fileSize); assertEquals(1L shl 20, j.totalBytes)
        assertArrayEquals(File(Site.dir, "yt.mp4").readBytes(), File(j.file!!).readBytes())
    }

    @Test fun failedJobStaysWithItsErrorAndRetryCompletesIt() {
        // The cached format points at /late.mp4, which the server does not hold yet, so the first
        // try gets a 404.
        cacheInfo(host.app, "https://example.com/v/4", "late4", fmt("18", server.url("/late.mp4")))
        val j = enqueue("https://example.com/v/4")
        host.until { j.failed }
        // A failed job stays in Store.jobs, and its error text carries the HTTP code.
        assertTrue(Store.jobs.contains(j)); assertTrue(j.error, j.error!!.contains("404"))
        server.files["/late.mp4"] = Random.nextBytes(100_000)
        // The retry action is built with the job and a set-up activity, then invoked directly.
        RetryJobAction(j, Robolectric.buildActivity(MainActivity::class.java).setup().get())()
        host.until { !Store.jobs.contains(j) }
        assertEquals("مكتمل", j.status)
        assertArrayEquals(server.files["/late.mp4"], File(j.file!!).readBytes())
    }

    @Test fun offlineJobWaitsForTheNetwork() {
        val cm = host.app.getSystemService(ConnectivityManager::class.java)!!
        val online = cm.activeNetworkInfo
        // Null active network info makes the device look offline before the job is queued.
        shadowOf(cm).setActiveNetworkInfo(null)
        server.files["/o.mp4"] = Random.nextBytes(100_000)
        cacheInfo(host.app, "https://example.com/v/5", "off5", fmt("18", server.url("/o.mp4")))
        val j = enqueue("https://example.com/v/5")
        host.until { j.status == "انقطع الاتصال، مستني النت" }
        // Puts back the network info saved earlier. The waiting job must then carry on without
        // another action.
        shadowOf(cm).setActiveNetworkInfo(online)
        host.until { !Store.jobs.contains(j) }
        assertEquals("مكتمل", j.status)
    }

    @Test fun jobsSurviveARestartUnfinishedOnesPaused() {
        val done = Job("https://example.com/a", "a", "18", "720p", false).apply { done = true; status = "مكتمل"; file = "/x/a.mp4" }
        val running = Job("https://example.com/b", "b", "18", "720p", false).apply { status = "بيحمّل"; progress = 40f }
        // Saving and then loading into a cleared list is the round trip a process restart makes.
        Store.jobs.addAll(listOf(done, running)); Store.save(host.app)
        Store.jobs.clear(); Store.load(host.app)
        // This destructuring takes the first two jobs in the order they were loaded.
        val (d, r) = Store.jobs
        assertEquals(listOf(done.id, running.id), listOf(d.id, r.id))
        assertEquals("مكتمل", d.status); assertEquals("/x/a.mp4", d.file)
        // The job that was downloading comes back paused, with the paused status and its progress
        // reset from 40 to 0.
        assertTrue(r.paused); assertEquals("متوقف مؤقتا", r.status); assertEquals(0f, r.progress)
        // Fields the unfinished job never had set are still null after the round trip.
        assertEquals(listOf<String?>(null, null, null, null, null), listOf(r.file, r.thumbUrl, r.error, r.galleryUri, r.resolution))
    }
}
