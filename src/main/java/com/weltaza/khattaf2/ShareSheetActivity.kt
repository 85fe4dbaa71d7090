package com.weltaza.khattaf2

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

// iOS-style share sheet: opens over the app that shared the link (Chrome/YouTube/WhatsApp…)
// instead of switching into our app. The download STARTS the moment we open, quality defaults to
// the last one you used (change it to re-run), and the progress shows live on the card.
class ShareSheetActivity : Activity() {
    private var url: String? = null
    private var title: String? = null
    private var thumb: String? = null
    private var dur = 0
    /**
     * Values match chipPresets.
     */
    private var chosen = 0            // 0 = best, else max height, -1 = audio
    private var job: Job? = null
    /**
     * Null means no job has been started at any quality yet.
     */
    private var startedPick: Int? = null // quality the current job was started with
    private var jobId: String? = null
    private val ui = Handler(Looper.getMainLooper())
    private var pollRunning = false
    /**
     * Read by finish() to skip cancelling.
     */
    private var keepOnExit = false   // true when handing off to the main app (don't cancel)
    private lateinit var titleTv: TextView; private lateinit var subTv: TextView
    private lateinit var thumbIv: ImageView
    private var shimmer: ObjectAnimator? = null
    private lateinit var vidSeg: TextView; private lateinit var audSeg: TextView
    // Themed (light/dark) card colors, like the rest of the app.
    private val isDark get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    // The popup renders OUTSIDE the app, so apply the app's theme onto this window's configuration
    // — Android still resolves values-night for the dark flavor (drawables, etc.).
    override fun attachBaseContext(newBase: Context) {
        val c = Configuration(newBase.resources.configuration)
        // Clears the night bits before setting them, so the app's own theme choice overrides the
        // system night mode for this window.
        c.uiMode = (c.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (Theme.dark(newBase)) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        super.attachBaseContext(newBase.createConfigurationContext(c))
    }
    /**
     * Evaluated on every call, so colors follow the configuration set in attachBaseContext.
     */
    private fun t(light: Int, dark: Int) = if (isDark) dark else light
    private val ink get() = t(Color.parseColor("#1C1A17"), Color.parseColor("#F2EDE4"))   // primary text
    private val onInk get() = t(Color.WHITE, Color.parseColor("#14110E"))
    private val sec get() = t(Color.parseColor("#8A8378"), Color.parseColor("#A79D8E"))
    private val ORANGE = Color.parseColor("#D9490B")           // accent orange
    private val chipViews = ArrayList<TextView>()
    private val chipPresets = listOf(0, 1080, 720, 480, -1)
    private lateinit var formBox: LinearLayout
    private lateinit var statusTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shared = intent?.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        url = extractUrl(shared)
        // Returns before buildUi(), so none of the lateinit views exist in this path.
        if (url == null) { Toast.makeText(this, "توم داونلودر بياخد لينكات يوتيوب وتيك توك وفيسبوك وإنستجرام", Toast.LENGTH_LONG).show(); ui.postDelayed({ finish() }, 900); return }

        buildUi()
        fetchPreview()   // real title/thumbnail from the URL (no file yet)
        autoStart()      // size it immediately and begin downloading
    }

    /**
     * Reads as false when there is no URL.
     */
    private val isTT get() = url?.let { MainActivity.isTikTokUrl(it) } ?: false
    private val isFB get() = url?.let { MainActivity.isFbUrl(it) } ?: false
    private val isIG get() = url?.let { MainActivity.isIgUrl(it) } ?: false
    /**
     * YouTube is the fallback for any URL the other three checks reject.
     */
    private val isYT get() = !isTT && !isFB && !isIG
    private val siteName get() = if (isTT) "tiktok.com" else if (isFB) "facebook.com" else if (isIG) "instagram.com" else "youtube.com"

    private fun extractUrl(text: String): String? {
        // The scheme and subdomain are optional, and only the first matching link in the shared
        // text is used.
        val m = Regex("(https?://)?((www|m|web|vt|vm|fb)\\.)?(youtube\\.com|youtu\\.be|tiktok\\.com|tiktokv\\.com|facebook\\.com|fb\\.watch|fb\\.com|instagram\\.com|instagr\\.am)/[^\\s]+").find(text) ?: return null
        // Strips trailing punctuation that sharing apps attach to the link, including the Arabic
        // comma. For example, "youtu.be/abc)." becomes "youtu.be/abc".
        var u = m.value.trimEnd('،', ',', '.', ')', '"', '\'')
        // A bare host match gets https. Links that already start with https also pass the "http"
        // prefix check.
        if (!u.startsWith("http")) u = "https://$u"
        return u
    }

    private fun buildUi() {
        val root = FrameLayout(this).apply {
            // Tapping the dimmed area goes through finish(), which also cancels an unfinished
            // download.
            addView(View(this@ShareSheetActivity).apply { setBackgroundColor(Color.argb(115, 0, 0, 0)); setOnClickListener { finish() } }, FrameLayout.LayoutParams(-1, -1))
        }
        // Bottom sheet card, themed light/dark.
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = pill(t(Color.WHITE, Color.parseColor("#1C1814")), 0, 26)
            setPadding(dp(20), dp(10), dp(20), dp(22))
        }
        root.addView(card, FrameLayout.LayoutParams(-1, -2).apply { gravity = Gravity.BOTTOM })

        card.addView(View(this).apply { background = pill(t(Color.parseColor("#E3DDD2"), Color.parseColor("#3B352C")), 0, 3) },
            LinearLayout.LayoutParams(dp(40), dp(5)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(10) })

        card.addView(LinearLayout(this).apply {
            // Forced to LTR so the × stays on the left inside the RTL card.
            orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_LTR; gravity = Gravity.CENTER_VERTICAL
            addView(tv("×", 22f, sec).apply { gravity = Gravity.CENTER; setOnClickListener { finish() } }, LinearLayout.LayoutParams(dp(34), dp(34)))
            addView(tv("تحميل من توم داونلودر", 16f, ink, true).apply { gravity = Gravity.RIGHT }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })

        formBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(formBox, LinearLayout.LayoutParams(-1, -2))

        // Preview row — thumbnail pulses until it loads
        formBox.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = pill(t(Color.parseColor("#F6F2EA"), Color.parseColor("#221E19")), 0, 18); setPadding(dp(10), dp(10), dp(10), dp(10))
            thumbIv = ImageView(this@ShareSheetActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = pill(t(Color.parseColor("#E9E2D5"), Color.parseColor("#2E2820")), 0, 12); clipToOutline = true }
            addView(thumbIv, LinearLayout.LayoutParams(dp(64), dp(64)))
            addView(LinearLayout(this@ShareSheetActivity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.RIGHT; setPadding(dp(12), 0, 0, 0)
                titleTv = tv(url ?: "بيجيب بيانات الفيديو...", 14f, ink, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.RIGHT }
                subTv = tv(siteName, 12f, sec).apply { gravity = Gravity.RIGHT }
                addView(titleTv); addView(subTv)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) })

        // Video / Audio segmented
        formBox.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = pill(t(Color.parseColor("#F1ECE3"), Color.parseColor("#2A251E")), 0, 22); setPadding(dp(3), dp(3), dp(3), dp(3))
            vidSeg = tv("فيديو", 13f, onInk, true); audSeg = tv("صوت", 13f, ink)
            for (s in listOf(vidSeg, audSeg)) { s.gravity = Gravity.CENTER; s.setPadding(dp(18), dp(7), dp(18), dp(7)) }
            // Tapping video while a video quality is active keeps that height. It switches to best
            // only when leaving audio.
            vidSeg.setOnClickListener { if (chosen == -1) select(0) }; audSeg.setOnClickListener { select(-1) }
            addView(audSeg); addView(vidSeg)
        }, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.RIGHT; bottomMargin = dp(12) })

        // Quality chips in 2 rows, right-aligned; select() fills the active one.
        val labels = listOf("أعلى جودة", "1080p", "720p", "480p", if (isTT) "صوت MP3" else "صوت M4A")
        for (row in 0..1) formBox.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            for (i in (if (row == 0) listOf(0, 1, 2) else listOf(3, 4))) {
                addView(tv(labels[i], 13f, if (i == 0) onInk else ink, i == 0).apply { gravity = Gravity.CENTER; setPadding(dp(16), dp(9), dp(16), dp(9))
                    background = pill(if (i == 0) ink else t(Color.WHITE, Color.parseColor("#221E19")), if (i == 0) 0 else t(Color.parseColor("#CFC8BA"), Color.parseColor("#4A443B")), 17)
                    setOnClickListener { select(chipPresets[i]) } }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
                // Chips are added in index order 0..4 across both rows, so chipViews[i] lines up
                // with chipPresets[i].
                chipViews.add(getChildAt(childCount - 1) as TextView)
            }
        }, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.RIGHT; bottomMargin = dp(8) })
        // The last chip is the audio preset (-1), hidden together with the audio segment.
        if (isFB) { audSeg.visibility = View.GONE; chipViews.lastOrNull()?.visibility = View.GONE } // Facebook: video only

        statusTv = tv("", 12f, sec).apply { gravity = Gravity.RIGHT }
        formBox.addView(statusTv, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2); bottomMargin = dp(4) })

        val openBtn = tv("افتح التطبيق", 16f, onInk, true).apply { gravity = Gravity.CENTER; background = pill(ink, 0, 28)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tab_dl, 0); compoundDrawablePadding = dp(8); compoundDrawables.forEach { it?.setTint(onInk) }
            setOnClickListener { openApp() } }
        formBox.addView(openBtn, LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(8) })
        formBox.addView(tv("بيتحفظ في المعرض تلقائيًا", 12f, sec).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        // Done state (hidden)
        doneBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        card.addView(doneBox, LinearLayout.LayoutParams(-1, -2))
        doneBox.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_LTR
            addView(FrameLayout(this@ShareSheetActivity).apply { background = pill(ORANGE, 0, 22)
                addView(ImageView(this@ShareSheetActivity).apply { setImageResource(R.drawable.ic_check_orange); setColorFilter(Color.WHITE) },
                    FrameLayout.LayoutParams(dp(20), dp(20)).apply { gravity = Gravity.CENTER }) },
                LinearLayout.LayoutParams(dp(42), dp(42)))
            addView(tv("بدأ التحميل", 17f, ink, true).apply { gravity = Gravity.RIGHT }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        doneBox.addView(tv("", 13f, sec).apply { gravity = Gravity.RIGHT; tag = "dsub" }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        // Where-to-find-it row
        doneBox.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = pill(t(Color.parseColor("#F6F2EA"), Color.parseColor("#221E19")), 0, 14); setPadding(dp(14), dp(12), dp(14), dp(12))
            addView(tv("‹", 18f, ORANGE, true), LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
            addView(tv("هتلاقي الملف في التنزيلات", 13f, ink).apply { gravity = Gravity.RIGHT }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        doneBox.addView(tv("افتح التطبيق", 16f, onInk, true).apply { gravity = Gravity.CENTER; background = pill(ink, 0, 28)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tab_dl, 0); compoundDrawablePadding = dp(8); compoundDrawables.forEach { it?.setTint(onInk) }
            setOnClickListener { MainActivity.setPendingFlyJob(jobId); startActivity(Intent(this@ShareSheetActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply { jobId?.let { putExtra("fly_job", it) } }); finish() } },
            LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(14) })

        shimmerStart()
        setContentView(root)
        // Posted so the card has been measured. It starts one full height below its place and
        // slides up.
        card.post { card.translationY = card.height.toFloat(); card.animate().translationY(0f).setDuration(260).setInterpolator(DecelerateInterpolator()).start() }
    }

    private lateinit var doneBox: LinearLayout

    // Re-style all pills for `p` and, if a different quality was already started, FOLLOW it (re-download).
    private fun select(p: Int) {
        // Facebook audio requests are ignored, so chosen and the saved default stay unchanged.
        if (isFB && p == -1) return      // Facebook = video only, no audio extraction
        chosen = p
        // Saved on every pick, including the automatic one in autoStart. It becomes the default
        // for the next share.
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("last_pick", p).apply()   // remember as default
        val audio = p == -1
        vidSeg.background = if (audio) null else pill(ink, 0, 19); vidSeg.setTextColor(if (audio) ink else onInk); vidSeg.typeface = if (audio) Fonts.regular(this) else Fonts.bold(this)
        audSeg.background = if (audio) pill(ink, 0, 19) else null; audSeg.setTextColor(if (audio) onInk else ink); audSeg.typeface = if (audio) Fonts.bold(this) else Fonts.regular(this)
        // recolor quality chips: solid ink on the active one
        chipViews.forEachIndexed { i, chip ->
            val active = chipPresets[i] == p
            chip.background = pill(if (active) ink else t(Color.WHITE, Color.parseColor("#221E19")), if (active) 0 else t(Color.parseColor("#CFC8BA"), Color.parseColor("#4A443B")), 17)
            chip.setTextColor(if (active) onInk else ink)
            chip.typeface = if (active) Fonts.bold(this) else Fonts.regular(this)
        }
        // Selection follows the user: if a download is already in flight at a DIFFERENT quality,
        // drop it and re-download at the new one (it never loops, since startSharedDownload() below
        // won't re-select). The old job is only cancelled if it hasn't finished.
        val running = job
        // A re-download needs a job already started at a known quality that differs from p. During
        // autoStart's select() call job is still null, so picking the default never enqueues
        // anything twice.
        if (running != null && startedPick != null && startedPick != p && !isFinishing) {
            job = null; startedPick = null; jobId = null
            // Only an unfinished old job is cancelled. A completed download at the previous
            // quality is left as it is.
            if (!running.done) MainActivity.forget(this, running)   // cancel the old quality
            startSharedDownload()
        }
    }

    // Starts the download at the chosen quality and begins polling its progress.
    private fun startSharedDownload() {
        // startedPick records the quality at enqueue time. select() compares against it to decide
        // whether a new pick needs a re-download.
        val u = url ?: return; startedPick = chosen
        val size = Store.jobs.size
        MainActivity.enqueue(this, u, chosen, title, thumb) { j, status ->
            if (status == "dup") {
                // Same video+quality already downloading → adopt its existing job (progress + jobId
                // stay wired) instead of starting a duplicate.
                job = Store.jobs.firstOrNull { it.url == u && !it.done }
                Toast.makeText(this, "الرابط ده بيتحمل بالفعل", Toast.LENGTH_LONG).show()
            } else if (j != null) job = j
            // Set inside the callback too, because the callback may run after enqueue returns and
            // the value below would then still be null.
            jobId = job?.id
        }
        // Fallback for when the enqueue callback has not set job by the time it returns. The first
        // job added after the call sits at the old list size; for example, 3 jobs before means
        // index 3. This assumes enqueue appends to Store.jobs synchronously.
        if (job == null && Store.jobs.size > size) job = Store.jobs[size]   // fallback: newest added
        jobId = job?.id
        statusTv.setTextColor(sec)
        startPolling()
    }

    // Default = the last quality the user picked; first time defaults to best.
    private fun lastPick() = getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("last_pick", 0)
        .let { if (it == -1 && isFB) 0 else it }   // audio isn't offered for Facebook → best video
    /**
     * Order matters: select() sets chosen and styles the chips while no job exists yet, then
     * startSharedDownload() enqueues at that quality.
     */
    private fun autoStart() { select(lastPick()); startSharedDownload() }

    private fun openApp() {
        // Must be set before finish() runs, otherwise finish() would cancel the job being handed
        // over.
        keepOnExit = true   // DON'T cancel — the app takes over this job
        MainActivity.setPendingFlyJob(jobId)
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .apply { jobId?.let { putExtra("fly_job", it) } }
        )
        finish()   // close the popup
    }

    // Poll the live job and show its status/progress in the status line.
    private fun startPolling() {
        // Only one polling loop at a time. The flag is cleared whenever the loop ends, so a later
        // re-download can start it again.
        if (pollRunning) return; pollRunning = true
        val r = object : Runnable { override fun run() {
            if (isFinishing) { pollRunning = false; return }
            val j = job
            // Keeps polling while job is null, because it can still be filled in by the enqueue
            // callback.
            if (j == null) { ui.postDelayed(this, 500); return }   // wait for the job to appear
            // status/progress string
            statusTv.text = when { j.failed -> "فشل التحميل"; j.done -> "تم التحميل"
                // Progress is printed as-is with no scaling. For example, 42.6 reads "43%",
                // followed by the speed when one is known.
                j.progress > 0f -> "بيحمّل ${String.format("%.0f%%", j.progress)}" + (j.speed?.let { " · $it" } ?: "")
                else -> j.status }
            // A finished job turns the status orange, ends the thumbnail pulse and stops polling.
            if (j.done) { statusTv.setTextColor(ORANGE); shimmerStop(); pollRunning = false; return }
            if (j.failed) { shimmerStop(); pollRunning = false; return }
            ui.postDelayed(this, 500)
        }}
        // The first tick comes 400 ms after start, then every 500 ms.
        ui.postDelayed(r, 400)
    }

    // Pulse the thumbnail to signal it's loading (real preview comes from fetchPreview).
    private fun shimmerStart() {
        shimmer?.cancel()
        shimmer = ObjectAnimator.ofFloat(thumbIv, "alpha", 0.35f, 1f).apply { duration = 700; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; start() }
    }
    /**
     * finish() can run after onCreate returned early without building the UI, so thumbIv may be
     * uninitialised here.
     */
    private fun shimmerStop() { shimmer?.cancel(); shimmer = null; if (::thumbIv.isInitialized) thumbIv.alpha = 1f }

    // If the user backs out / taps × / outside, cancel any in-flight download unless it was handed to the app.
    override fun finish() {
        val j = job
        // Downloads that are finished, failed, or handed off through openApp() are not cancelled.
        if (!keepOnExit && j != null && !j.done && !j.failed) MainActivity.forget(this, j)
        shimmerStop()
        super.finish()
    }

    private fun fetchPreview() {
        val u = url ?: return
        if (isYT) { // fast YouTube title/thumb via oEmbed
            thread { try {
                // Six-second connect and read timeouts. Any error is swallowed and the full
                // metadata fetch below still runs.
                val conn = (URL("https://www.youtube.com/oembed?url=" + URLEncoder.encode(u, "UTF-8") + "&format=json").openConnection() as HttpURLConnection).apply { connectTimeout = 6000; readTimeout = 6000 }
                val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val t = o.optString("title", "").takeIf { it.isNotEmpty() }; val th = o.optString("thumbnail_url", "").takeIf { it.isNotEmpty() }
                // The request runs on a background thread, so view updates are posted to the main
                // looper.
                ui.post { t?.let { title = it; titleTv.text = it }; th?.let { thumb = it; loadThumb(it) } }
            } catch (_: Throwable) {} }
        }
        // Full metadata (duration, title, thumbnail) for every site.
        MainActivity.requestFetch(this, u) { info, _ ->
            if (info != null) {
                dur = info.optInt("duration", 0)
                val t = info.optString("title", "").takeIf { it.isNotEmpty() }
                val th = info.optString("thumbnail", "").takeIf { it.isNotEmpty() }
                t?.let { title = it; titleTv.text = it }
                // A thumbnail already loaded (for instance from oEmbed) is kept. The title,
                // however, is always replaced by the full metadata.
                if (th != null && thumb == null) { thumb = th; loadThumb(th) }
                if (dur > 0) subTv.text = "$siteName · " + fmtDur(dur)
            } else titleTv.text = title ?: "فيديو"
        }
    }
    /**
     * If decoding fails or returns null, the placeholder and its pulse stay in place.
     */
    private fun loadThumb(u: String) { thread { try { URL(u).openStream().use { BitmapFactory.decodeStream(it) }?.let { bmp -> ui.post { shimmerStop(); thumbIv.setImageBitmap(bmp) } } } catch (_: Throwable) {} } }
}

// The view helpers and duration format of the share sheet and the main screen.
internal fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
internal fun Context.pill(fill: Int, stroke: Int, radius: Int) = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE; setColor(fill); cornerRadius = dp(radius).toFloat()
    if (stroke != 0) setStroke(dp(1), stroke)
}
internal fun Context.tv(t: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
    text = t; textSize = size; setTextColor(color); typeface = if (bold) Fonts.bold(this@tv) else Fonts.regular(this@tv)
}

/**
 * Hours appear only from 3600 s upward. For example, 3725 → "1:02:05" and 125 → "2:05".
 */
internal fun fmtDur(s: Int) = if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60) else String.format("%d:%02d", s / 60, s % 60)
