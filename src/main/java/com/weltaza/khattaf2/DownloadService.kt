/*
 * Runs downloads as a foreground Android service. onStartCommand applies pause, resume and cancel
 * actions to jobs held in Store, then hands every job whose status is waiting to a two-thread
 * pool. There, run() waits for the engine and the network and retries the job. Each attempt takes
 * either a direct HTTP path (runDirect, or runMerged when video and audio arrive separately and
 * must be merged) or the yt-dlp path (runYt). All paths write progress, status and file fields
 * straight onto the shared Job objects, which a main-thread ticker turns into the ongoing
 * notification with id 1. Pause and cancel reach the workers as thrown Paused or Cancelled, and
 * the service stops itself once no job is running.
 */
package com.weltaza.khattaf2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.concurrent.thread

class DownloadService : Service() {
    /**
     * Two worker threads, so at most two jobs download at once; the executor queues the rest until
     * a thread frees up.
     */
    private val pool = Executors.newFixedThreadPool(2)
    /**
     * Channel for the ongoing notification; the completion notification uses this id plus "_done"
     * as a separate channel with default importance.
     */
    private val chId = "khattaf_dl"
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Keeps startTicker from starting a second refresh loop; the loop clears it itself when
     * nothing is left running.
     */
    @Volatile private var tickerRunning = false
    /**
     * The request code is the job id's hash plus a salt, so a job's pause/resume intent (salt 11)
     * and cancel intent (salt 12) stay distinct and FLAG_UPDATE_CURRENT does not merge them. The
     * job id travels in the "job" extra, which onStartCommand reads.
     */
    private fun jobIntent(j: Job, action: String, salt: Int): PendingIntent =
        PendingIntent.getService(this, j.id.hashCode() + salt,
            Intent(this, DownloadService::class.java).setAction(action).putExtra("job", j.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * Prefers the size reported during download, then the expected size, then bytes done alone,
     * and finally falls back to the status text. Example: doneBytes 5242880, totalBytes 0 and
     * expected 20971520 give "5.0 من 20.0 ميجا".
     */
    private fun mbLine(j: Job): String {
        val tot = if (j.totalBytes > 0) j.totalBytes else j.expected
        return if (tot > 0) "%.1f من %.1f ميجا".format(j.doneBytes / 1048576.0, tot / 1048576.0)
               else if (j.doneBytes > 0) "%.1f ميجا".format(j.doneBytes / 1048576.0) else j.status
    }
    /**
     * Rebuilt from scratch on every refresh, and it describes only the first unfinished job in
     * Store order.
     */
    private fun liveNotif(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel again with the same id does not duplicate it, so this can run on
        // every rebuild.
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
            NotificationChannel(chId, "التنزيلات", NotificationManager.IMPORTANCE_LOW))
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, chId) else @Suppress("DEPRECATION") Notification.Builder(this)
        b.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setOnlyAlertOnce(true)
         .setColor(0xFFD9490BL.toInt())
        if (Build.VERSION.SDK_INT >= 31) b.setColorized(true)
        b.setContentIntent(PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        // Paused jobs are not done, so they count here; a paused first job shows its resume
        // button.
        val active = Store.jobs.filter { !it.done }
        val first = active.firstOrNull()
        if (first == null) {
            b.setContentTitle("توم داونلودر").setContentText("بيحمّل...")
        } else {
            // Example: with three unfinished jobs the title is the first title cut to 48
            // characters plus "+2"; a lone job gets up to 60 characters.
            val more = active.size - 1
            b.setContentTitle(if (more > 0) "${first.title.take(48)} +$more" else first.title.take(60))
            val pct = first.progress.toInt()
            val line = if (first.paused) "متوقف مؤقتا"
                else mbLine(first) + (first.speed?.let { " · $it" } ?: "") + (first.eta?.let { " · $it" } ?: "")
            b.setContentText(line)
            b.setSubText(first.status)
            // The bar is indeterminate only while the job is running and has no progress yet.
            b.setProgress(100, pct, !first.paused && first.progress <= 0f)
            // One action slot switches between pause and resume according to the job's paused
            // flag.
            b.addAction(Notification.Action.Builder(null,
                if (first.paused) "استئناف" else "إيقاف مؤقت",
                jobIntent(first, if (first.paused) "resume" else "pause", 11)).build())
            b.addAction(Notification.Action.Builder(null, "إلغاء",
                jobIntent(first, "cancel", 12)).build())
        }
        return b.build()
    }
    /**
     * Any error from notify is swallowed, so a notification failure cannot break a worker or the
     * ticker.
     */
    private fun refreshNotif() { try {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(1, liveNotif())
    } catch (_: Throwable) {} }
    /**
     * Called on each start command, so a new loop begins whenever jobs are queued after an earlier
     * loop ended.
     */
    private fun startTicker() {
        if (tickerRunning) return
        tickerRunning = true
        val r = object : Runnable {
            override fun run() {
                // Refreshes run every second while any job is unfinished and unpaused, and the loop
                // ends itself afterward. The flag prevents a second loop.
                if (Store.jobs.any { !it.done && !it.paused }) { refreshNotif(); ui.postDelayed(this, 1000) }
                else tickerRunning = false
            }
        }
        // First refresh after half a second, then once a second from inside the runnable.
        ui.postDelayed(r, 500)
    }
    /**
     * Each completion is posted under the job id's hash, so notifications for several finished
     * jobs stack instead of replacing one another.
     */
    private fun doneNotif(j: Job) { try {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
            NotificationChannel("${chId}_done", "اكتمل التحميل", NotificationManager.IMPORTANCE_DEFAULT))
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "${chId}_done") else @Suppress("DEPRECATION") Notification.Builder(this)
        b.setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("تم التحميل")
            .setContentText(j.title.take(70) + " · اضغط للفتح")
            .setContentIntent(PendingIntent.getActivity(this, 2,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true).setColor(0xFFD9490BL.toInt())
        nm.notify(j.id.hashCode(), b.build())
    } catch (_: Throwable) {} }

    private fun notif(text: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(NotificationChannel(chId, "التنزيلات", NotificationManager.IMPORTANCE_LOW))
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, chId) else Notification.Builder(this)
        return b.setContentTitle("TOM DOWNLOADER").setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build()
    }

    /**
     * Not a bound service; it is controlled only through start intents.
     */
    override fun onBind(i: Intent?): IBinder? = null

    // Queued runs still finish; the idle threads end with the service.
    override fun onDestroy() { pool.shutdown(); super.onDestroy() }

    /**
     * Control intents change a job's flags first. Then the service enters the foreground, queues
     * waiting jobs and makes sure the ticker runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "cancel", "resume", "pause" -> {
                // The job id comes from the "job" extra that jobIntent sets; an unknown id is
                // ignored.
                val j = Store.jobs.find { it.id == intent!!.getStringExtra("job") }
                if (j != null) {
                    // Pause clears speed and eta. Resume clears cancelled and sets the status back
                    // to waiting, so the queueing step below submits the job again.
                    when (intent!!.action) {
                        "pause" -> { j.paused = true; j.speed = null; j.eta = null }
                        "resume" -> { j.paused = false; j.cancelled = false; j.status = "في الانتظار" }
                        // A paused job has no run going, so it is queued again and run() drops it.
                        "cancel" -> { if (j.paused) j.status = "في الانتظار"; j.paused = false; j.cancelled = true }
                    }
                    // Stops any yt-dlp process registered under the job id, so a yt-dlp run ends
                    // at once. The direct paths see the flags through the JobPaused and
                    // JobCancelled objects they are given.
                    try { YoutubeDL.getInstance().destroyProcessById(j.id) } catch (_: Throwable) {}
                    // Saved before refreshing, so the new flags survive if the process dies.
                    Store.save(this); refreshNotif()
                }
            }
        }
        // After start() uses startForegroundService, the service has to call startForeground; any
        // failure here is ignored.
        try {
            val n = liveNotif()
            if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(1, n)
        } catch (_: Throwable) {}
        // Setting the status to "بدأ" before execute means a later start command does not submit
        // the same job a second time.
        Store.jobs.filter { it.status == "في الانتظار" }.forEach { j ->
            j.status = "بدأ"
            pool.execute { run(j) }
        }
        startTicker()
        // The system does not restart the service if it is killed; jobs remain in Store.
        return START_NOT_STICKY
    }

    /**
     * Thrown only when merging fails, so run() can move the job to yt-dlp with a single ready-made
     * format.
     */
    class MergeFailed(msg: String) : RuntimeException(msg)

    /**
     * Lowercased substring match on the error text; a match ends retrying at once. Example: "HTTP
     * Error 403: Forbidden" contains "http error 403".
     */
    private fun isPermanent(m: String): Boolean {
        val s = m.lowercase()
        return "unsupported url" in s || "private video" in s || "video unavailable" in s ||
            "copyright" in s || "removed" in s || "http error 404" in s ||
            "http error 410" in s || "http error 403" in s ||
            "login" in s || "sign in" in s || "drm" in s
    }

    // المسار المباشر: ملف واحد، وبيكمّل من نقطة التوقف
    private fun runDirect(j: Job, dir: File) {
        // A job that has a separate audio link never downloads a single file here.
        if (j.audioUrl != null) { runMerged(j, dir); return }  // فيديو وصوت منفصلين ← دمج
        // The earlier file is reused only when both a resume state and a path exist. Otherwise a
        // fresh name of the form "title [vid].ext" is chosen that does not clash with an existing
        // file.
        val dest = if (j.resumeState != null && j.file != null) File(j.file!!)
            else uniqueDest(dir, "${safeName(j.title)} [${j.vid}]", j.ext)
        j.file = dest.absolutePath
        // Filled by the downloader, so its state can be kept if the download pauses.
        val stOut = AtomicReference<DirectDownloader.State?>()
        try {
            DirectDownloader.download(j.directUrl!!, j.headers, dest, j.expected, 6,
                DirectProgressSink(j), JobCancelled(j), JobPaused(j), j.resumeState, stOut)
            j.resumeState = null
        } catch (p: DirectDownloader.Paused) {
            // The saved state lets the next run continue where this one stopped; Paused is
            // rethrown so run() marks the job paused.
            j.resumeState = stOut.get(); throw p
        }
        j.fileSize = dest.length()
    }

    // فيديو وصوت بالتوازي، وبعدين دمجهم في ملف واحد
    private fun runMerged(j: Job, dir: File) {
        // A job that already has a path keeps it, so a resumed merge writes to the same output.
        val dest = if (j.file != null) File(j.file!!)
            else uniqueDest(dir, "${safeName(j.title)} [${j.vid}]", j.ext)
        j.file = dest.absolutePath
        // The part names end in .vpart and .apart, which are among the suffixes cleanupVid
        // deletes.
        val vPart = File(dir, "${dest.name}.vpart")
        val aPart = File(dir, "${dest.name}.apart")
        val dv = AtomicLong(); val da = AtomicLong()
        // Combined expected size; when it is 0, upd leaves totalBytes and progress unchanged.
        val tot = j.expected + j.audioExpected
        val stV = AtomicReference<DirectDownloader.State?>()
        val stA = AtomicReference<DirectDownloader.State?>()
        val err = AtomicReference<Throwable?>()
        var lastT = System.currentTimeMillis(); var lastDone = 0L
        // Called from both download threads. It sums both counters into doneBytes and updates
        // speed at most once a second. Example: 3145728 more bytes in 1500 ms give bps 2097152,
        // shown as "2.0 ميجا/ث"; with 10485760 bytes left, the eta is 5 seconds.
        fun upd() {
            val done = dv.get() + da.get(); j.doneBytes = done
            if (tot > 0) { j.totalBytes = tot; j.progress = (done * 100f / tot).coerceIn(0f, 100f) }
            val now = System.currentTimeMillis()
            if (now - lastT >= 1000) {
                val bps = (done - lastDone) * 1000 / (now - lastT)
                j.speed = fmtSpeed(bps)
                if (bps > 0 && tot > 0) j.eta = fmtEta((tot - done) / bps)
                lastDone = done; lastT = now
            }
        }
        try {
            // Stage 2 means both parts finished downloading, so a rerun at that stage skips
            // straight to merging.
            if (j.mergeStage < 2) {
                j.status = "بيحمّل الفيديو والصوت"
                // Audio downloads on its own thread and video on this one. compareAndSet keeps
                // only the first error, and join makes sure both have stopped before any state is
                // read.
                // A part that finished before a pause is kept and not fetched again.
                val th = thread(name = "audioPart") {
                    try { if (!aPart.exists()) DirectDownloader.download(j.audioUrl!!, j.audioHeaders, aPart,
                        j.audioExpected, 3, { d, _ -> da.set(d); upd() },
                        JobCancelled(j), JobPaused(j), j.resumeStateA, stA) }
                    catch (t: Throwable) { err.compareAndSet(null, t) }
                }
                try {
                    if (!vPart.exists()) DirectDownloader.download(j.directUrl!!, j.headers, vPart, j.expected, 3,
                        { d, _ -> dv.set(d); upd() },
                        JobCancelled(j), JobPaused(j), j.resumeState, stV)
                } catch (t: Throwable) { err.compareAndSet(null, t) }
                th.join()
                // Pause is checked before errors, so both resume states are kept even if one side
                // failed while stopping.
                if (j.paused) { j.resumeState = stV.get(); j.resumeStateA = stA.get(); throw DirectDownloader.Paused() }
                // The first recorded error is rethrown and both resume states are dropped, so the
                // next attempt starts the parts over.
                err.get()?.let { j.resumeState = null; j.resumeStateA = null; throw it }
                j.resumeState = null; j.resumeStateA = null
                j.mergeStage = 2
            }
            j.status = "بيدمج الصوت والصورة"; j.speed = null; j.eta = null
            try {
                // On failure the partial output is deleted and the error is wrapped as
                // MergeFailed, which makes run() change the job's path.
                Merger.merge(vPart, aPart, dest, JobCancelled(j))
            } catch (t: Throwable) {
                dest.delete()
                throw MergeFailed(t.message ?: t.toString())
            }
            // The stage is reset once the merge succeeds.
            j.mergeStage = 0
            j.fileSize = dest.length()
        } finally {
            if (!j.paused) { vPart.delete(); aPart.delete() }
            // Part files are removed unless the job was paused. The output is removed only when the
            // job was cancelled or failed.
            if (j.cancelled || j.failed) dest.delete()
        }
    }

    /**
     * ytPath is set first, so every later attempt of this job also goes through yt-dlp.
     */
    private fun runYt(j: Job, dir: File, start: Long) {
        j.ytPath = true
        // A TikTok link always goes to yt-dlp as the page URL. Other jobs with a resolved direct
        // link pass that link and its headers instead of a format selection.
        val useDirectLine = j.directUrl != null && !MainActivity.isTikTokUrl(j.url)
        val target = if (useDirectLine) j.directUrl!! else j.url
        val req = YoutubeDLRequest(target)
        if (useDirectLine) {
            // Each header is passed as "Key:Value".
            j.headers?.forEach { (k, v) -> req.addOption("--add-headers", "$k:$v") }
        } else {
            req.addOption("-f", j.formatSel)
        }
        // YouTube gets player clients chosen by whether Merger is supported; other sites get a
        // desktop browser user-agent.
        if (MainActivity.isYouTubeUrl(j.url))
            req.addOption("--extractor-args",
                "youtube:player_client=" + if (Merger.supported()) "visionos,android" else "android")
        else req.addOption("--user-agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
        req.addOption("--no-playlist")
        req.addOption("--no-mtime")
        req.addOption("--windows-filenames")
        req.addOption("--trim-filenames", "90")
        // Four fragments download at once, sockets time out after 15 s, there are 5 retries, and
        // partial files are continued.
        req.addOption("-N", "4")
        req.addOption("--socket-timeout", "15")
        req.addOption("--retries", "5")
        req.addOption("--continue")
        // The folder goes in -P: in -o, --trim-filenames would cut the folder's path too.
        req.addOption("-P", dir.absolutePath)
        // Names follow the same "title [id].ext" shape that the direct paths use.
        req.addOption("-o", "%(title)s [%(id)s].%(ext)s")
        // yt-dlp prints the path of its file last, even when it was already downloaded. A print
        // alone would make it quiet and stop the progress lines.
        req.addOption("--print", "after_move:filepath")
        req.addOption("--no-quiet")

        j.status = "بيحمّل"; j.progress = 0f
        // Set once yt-dlp itself has reported a total; after that the expected-size estimate below
        // is no longer applied.
        var seenTotal = false
        val startedAt = System.currentTimeMillis()
        val yt = YtProgressCallback(startedAt, useDirectLine, j, this)
        val cb: (Float, Long, String) -> Unit = { prog, etaSec, line ->
            yt(prog.coerceAtMost(100f), etaSec, line)
            if (j.totalBytes > 0) seenTotal = true
            // على الرابط المباشر الحجم المتوقع معروف من قبل
            if (!seenTotal && useDirectLine && j.expected > 0) {
                // Example: expected 104857600 bytes at progress 25 gives doneBytes 26214400.
                j.totalBytes = j.expected
                j.doneBytes = (j.expected * (j.progress / 100f)).toLong()
            }
            if (j.speed == null && j.doneBytes > 0) {
                // A fallback average over the elapsed time, with a floor of 0.5 s so the first
                // callback does not show a huge rate.
                val elapsedSec = ((System.currentTimeMillis() - startedAt) / 1000.0).coerceAtLeast(0.5)
                j.speed = fmtSpeed((j.doneBytes / elapsedSec).toLong())
            }
            j.eta = if (etaSec > 0) fmtEta(etaSec) else null
        }
        // A pause destroys the process, so execute throws; that throw becomes Paused rather than
        // an error.
        val resp = try { YoutubeDL.getInstance().execute(req, j.id, cb) } catch (t: Throwable) {
            if (j.paused) throw DirectDownloader.Paused()
            // محرك تالف: صلّحه وأعد المحاولة مرة واحدة
            if (Diag.isCorrupt(t.message)) {
                // The engine is repaired and restarted, then the same request runs once more; a
                // second failure propagates.
                Diag.healEngine(applicationContext)
                Engine.restart(applicationContext)
                YoutubeDL.getInstance().execute(req, j.id, cb)  // retry
            } else throw t
        }
        if (j.paused) throw DirectDownloader.Paused()
        // Without yt-dlp's path, only the newest file modified since the start counts, excluding
        // the .part and .ytdl temporaries.
        val said = resp.out.lines().lastOrNull { it.isNotBlank() }?.let { File(it.trim()) }
        // Falls back to the newest non-temporary file modified since the attempt start when the
        // printed path is not an existing file; if there is none, the attempt fails.
        val out = said?.takeIf { it.isFile } ?: dir.listFiles()?.filter { f ->
            f.isFile && f.lastModified() >= start &&
            !f.name.endsWith(".part") && !f.name.endsWith(".ytdl")
        }?.maxByOrNull { it.lastModified() }
            ?: throw RuntimeException("التحميل خلص بس الملف مش موجود")
        j.file = out.absolutePath
        j.fileSize = out.length()
    }

    /**
     * Runs on a pool thread. It waits for the engine, then loops attempts with offline waits and
     * backoff, and turns Paused, Cancelled or any other error into the job's final state. The
     * finally block stops the service when nothing is left running.
     */
    private fun run(j: Job) {
        // Deletes temporary files whose names contain "[vid]". An empty vid is skipped so it does
        // not match names containing "[]".
        fun cleanupVid() { try { if (j.vid.isNotEmpty()) {
            mediaDir(this).listFiles()?.forEach { f ->
                if (f.name.contains("[" + j.vid + "]") &&
                    listOf(".part", ".ytdl", ".vpart", ".apart").any { f.name.endsWith(it) }) f.delete()
            }
        } } catch (_: Throwable) {} }
        try {
            // A job paused before its thread started only records the paused status.
            if (j.paused) { j.status = "متوقف مؤقتا"; return }
            // المحرك لسه بيتجهز: وضّح ده في الحالة
            if (!App.ready && App.initError == null) j.status = "جاري تجهيز المحرك..."
            // Waits up to 240 times 500 ms, about two minutes, for the engine to become ready.
            var waited = 0
            while (!App.ready && App.initError == null && waited < 240 && !j.cancelled && !j.paused) {
                Thread.sleep(500); waited++
            }
            if (j.paused) throw DirectDownloader.Paused()
            if (j.cancelled) throw DirectDownloader.Cancelled()
            if (!App.ready) throw RuntimeException("المحرك مش جاهز:\n" + (App.initError ?: "timeout"))
            val dir = mediaDir(this)
            // TikTok links get 4 attempts; all others get 12.
            val maxAttempts = if (MainActivity.isTikTokUrl(j.url)) 4 else 12
            var lastErr: Throwable? = null
            var attempt = 0
            while (attempt < maxAttempts && !j.cancelled && !j.paused) {
                attempt++
                if (!isOnline(this)) {
                    j.status = "انقطع الاتصال، مستني النت"; j.speed = null; j.eta = null
                    var w = 0
                    // Waits up to 1800 one-second checks, about 30 minutes, for a network; if it
                    // is still offline after that, the job fails.
                    while (!isOnline(this) && w < 1800 && !j.cancelled && !j.paused) {
                        Thread.sleep(1000); w++
                    }
                    if (j.paused) throw DirectDownloader.Paused()
                    if (!isOnline(this)) throw RuntimeException("النت فضل مقطوع")
                }
                // Set 2 s early, so runYt's fallback scan still counts files whose modification
                // time lands just before the attempt.
                val attemptStart = System.currentTimeMillis() - 2000
                try {
                    j.status = "بيحمّل"
                    // المسار المباشر لو فيه رابط مباشر، غير كده yt-dlp
                    val useYtEngine = (j.directUrl == null) ||
                        (attempt != 1 && j.audioUrl == null) ||
                        Store.forceYt || j.ytPath
                    // yt-dlp handles the attempt when there is no direct link, on retries of
                    // single-file jobs, when Store.forceYt is set, or once ytPath is set.
                    if (useYtEngine) runYt(j, dir, attemptStart)
                    else try { runDirect(j, dir) }
                    catch (t: Throwable) {
                        if (t is DirectDownloader.Paused || t is DirectDownloader.Cancelled) throw t
                        // Merged jobs have no fallback within the same attempt; their error goes
                        // to the handler below, where MergeFailed changes the job's path.
                        if (j.audioUrl != null) throw t
                        // المباشر فشل: جرّب yt-dlp في نفس المحاولة
                        j.speed = null; j.eta = null; j.progress = 0f
                        runYt(j, dir, attemptStart)
                    }
                    // Success clears any earlier error and leaves the loop.
                    lastErr = null; break
                } catch (t: Throwable) {
                    if (t is DirectDownloader.Paused || t is DirectDownloader.Cancelled) throw t
                    lastErr = t
                    // A merge failure consumes an attempt but skips the backoff. It clears the
                    // direct links and sets a ready-made format, so the next attempt uses yt-dlp.
                    if (t is MergeFailed) {
                        // الدمج فشل: المحاولة الجاية بـ yt-dlp بصيغة جاهزة
                        j.directUrl = null; j.audioUrl = null; j.resumeState = null
                        j.mergeStage = 0; j.formatSel = "best[ext=mp4]/best"; j.ytPath = true
                        j.progress = 0f; j.speed = null; j.eta = null
                        continue
                    }
                    if (isPermanent(t.message ?: t.toString())) throw t
                    j.status = "مشكلة في الاتصال، بيحاول تاني (" + attempt + "/" + maxAttempts + ")"
                    j.speed = null; j.eta = null
                    // Sleeps in 100 ms steps so a pause or cancel cuts the wait short. Attempt 1
                    // waits 3 s, attempt 2 waits 6 s, and from attempt 5 on the wait is capped at
                    // 15 s.
                    val backoff = minOf(attempt * 3, 15) * 10
                    var i = 0
                    while (i < backoff && !j.cancelled && !j.paused) { Thread.sleep(100); i++ }
                }
            }
            if (j.paused) throw DirectDownloader.Paused()
            if (j.cancelled) throw DirectDownloader.Cancelled()
            // If every attempt failed, the last error becomes the job's failure.
            lastErr?.let { throw it }
            j.speed = null; j.eta = null; j.progress = 100f; j.status = "مكتمل"; j.done = true
            // للفيديو: استخرج الدقة (عرض×ارتفاع)
            if (!j.audioOnly && j.file != null) try {
                val mmr = android.media.MediaMetadataRetriever()
                try {
                    mmr.setDataSource(j.file)
                    val w = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val h = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    if (w != null && h != null) j.resolution = "${w}x${h}"
                } finally { mmr.release() }
            } catch (_: Throwable) {}
            // Completion work runs before the job leaves Store; its errors never undo the finished
            // state.
            try { postCompletion(j) } catch (_: Throwable) {}
            doneNotif(j)
            Store.jobs.remove(j)
        } catch (_: DirectDownloader.Paused) {
            // A paused job stays in Store with any saved resume state, ready for a resume action.
            j.speed = null; j.eta = null; j.status = "متوقف مؤقتا"
        } catch (_: DirectDownloader.Cancelled) {
            // A cancelled job loses its output file and temporary parts and is removed from Store.
            j.speed = null; j.eta = null; j.progress = 0f; j.status = "أُلغي"; j.done = true
            // امسح الملف والأجزاء بعد الإلغاء
            try { j.file?.let { File(it).delete() } } catch (_: Throwable) {}
            cleanupVid()
            Store.jobs.remove(j)
        } catch (t: Throwable) {
            val sw = java.io.StringWriter(); t.printStackTrace(java.io.PrintWriter(sw))
            // الفشل يفضل ظاهر في القائمة، والملفات الجزئية تتمسح
            j.failed = true; j.done = true; j.status = "فشل"
            j.speed = null; j.eta = null
            var msg = (t.message ?: t.toString()).take(1200)
            // For linker errors, a diagnostic report is appended to the message.
            if ((t.message ?: "").contains("CANNOT LINK")) { msg += "\n\n" + Diag.report(this) }
            j.error = msg
            cleanupVid()
        } finally {
            // Saves after every outcome. Paused jobs do not keep the service alive, so it stops
            // once no running job remains.
            Store.save(this)
            refreshNotif()
            if (Store.jobs.none { !it.done && !it.paused }) {
                stopForeground(true)
                stopSelf()
            }
        }
    }

    private fun postCompletion(j: Job) {
        j.doneAt = System.currentTimeMillis()
        val f = j.file?.let { File(it) } ?: return
        if (!f.exists()) return
        try {
            val u = j.thumbUrl
            if (u != null) {
                val td = File(filesDir, "thumbs").apply { mkdirs() }
                val tf = File(td, f.name + ".jpg")
                if (!(tf.exists() && tf.length() != 0L)) {
                    val conn = URL(u).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    // decodeStream returns null for data that is not an image, in which case
                    // nothing is written.
                    conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }?.let { bmp ->
                        tf.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) }
                    }
                }
            }
        } catch (_: Throwable) {}
        try {
            if (Build.VERSION.SDK_INT < 29) return
            val isAudio = j.audioOnly
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
                put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (if (isAudio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES) + "/Tom Downloads")
            }
            val collection = if (isAudio) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                             else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val uri = contentResolver.insert(collection, values) ?: return
            // This is a copy; the file in mediaDir stays in place.
            contentResolver.openOutputStream(uri)?.use { out -> f.inputStream().use { it.copyTo(out) } }
            j.savedAt = System.currentTimeMillis()
            j.galleryUri = uri.toString()
        } catch (_: Throwable) {}
    }

    /**
     * Reads "of ~12.34MiB" and "at 1.5MiB/s" from a yt-dlp progress line. Example: "of 50.00MiB"
     * sets totalBytes to 52428800, and at progress 40 doneBytes becomes 20971520. Units other than
     * GiB, MiB and KiB are not matched.
     */
    internal fun parseProgressLine(j: Job, line: String) {
        try {
            val of = Regex("""of\s+~?\s*([\d.]+)\s*(GiB|MiB|KiB)""").find(line)
            if (of != null) {
                fun v(x: String, u: String): Long {
                    val d = x.toDoubleOrNull() ?: return 0
                    return (d * when (u) { "GiB" -> 1073741824.0; "MiB" -> 1048576.0; else -> 1024.0 }).toLong()
                }
                j.totalBytes = v(of.groupValues[1], of.groupValues[2])
                if (j.totalBytes > 0) j.doneBytes = (j.totalBytes * (j.progress / 100f)).toLong()
            }
            val at = Regex("""at\s+~?\s*([\d.]+)\s*(GiB|MiB|KiB)/s""").find(line)
            if (at != null) {
                fun v(x: String, u: String): Double {
                    val d = x.toDoubleOrNull() ?: return 0.0
                    return d * when (u) { "GiB" -> 1073741824.0; "MiB" -> 1048576.0; else -> 1024.0 }
                }
                j.speed = fmtSpeed(v(at.groupValues[1], at.groupValues[2]).toLong())
            }
        } catch (_: Throwable) {}
    }

    companion object {
        /**
         * Uses the app's external files folder, or internal storage when that is unavailable, and
         * creates "downloads" inside it.
         */
        fun mediaDir(ctx: Context): File {
            val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            return File(base, "downloads").apply { mkdirs() }
        }

        /**
         * On API 26 and later it must start as a foreground service; onStartCommand then calls
         * startForeground.
         */
        fun start(ctx: Context) {
            val i = Intent(ctx, DownloadService::class.java)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /**
         * Replaces path-unsafe characters with "_", so "a/b:c" becomes "a_b_c". The result is cut
         * to 90 characters, and an empty result becomes "video".
         */
        fun safeName(s: String): String {
            val n = s.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
            return if (n.length > 90) n.substring(0, 90).trim() else n.ifEmpty { "video" }
        }

        /**
         * Example: 512000 gives "500 كيلو/ث", and 1572864 gives "1.5 ميجا/ث".
         */
        fun fmtSpeed(bytesPerSec: Long): String {
            var kb = bytesPerSec / 1024.0
            return if (kb >= 1024) { kb /= 1024; "%.1f ميجا/ث".format(kb) } else "%.0f كيلو/ث".format(kb)
        }

        /**
         * Uses integer division, so 125 s shows as 2 minutes and 7300 s as 2 hours; zero or
         * negative gives an empty string.
         */
        fun fmtEta(sec: Long): String = when {
            sec <= 0 -> ""
            sec < 60 -> "باقي $sec ثانية"
            sec < 3600 -> "باقي ${sec / 60} دقايق"
            else -> "باقي ${sec / 3600} ساعة"
        }

        /**
         * Any active network counts as online; if the check throws, the device is assumed to be
         * online so downloads are not held back.
         */
        fun isOnline(ctx: Context): Boolean = try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.activeNetwork != null
        } catch (_: Throwable) { true }

        /**
         * Adds " (1)", " (2)" and so on before the extension until the name is unused. Example: if
         * "x.mp4" exists, the result is "x (1).mp4".
         */
        fun uniqueDest(dir: File, base: String, ext: String): File {
            var dest = File(dir, "$base.$ext")
            var k = 1
            while (dest.exists()) { dest = File(dir, "$base ($k).$ext"); k++ }
            return dest
        }
    }
}
