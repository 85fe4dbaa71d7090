/*
 * Drives the share sheet under Robolectric with ACTION_SEND text intents, then checks the jobs it
 * puts in Store, the texts on its screen, its toasts and the file written to the media directory.
 * cachedLink stores Engine's info for a local file in MainActivity's cache under a YouTube link,
 * so a share resolves without network. Host.until waits for asynchronous results.
 */
package com.weltaza.khattaf2

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareSheetTest {
    private val host = Host()

    /**
     * setup() creates, starts and resumes the activity before it is returned, so a job may already
     * be in Store when the test reads it.
     */
    private fun share(text: String) = Robolectric.buildActivity(ShareSheetActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()

    /** The real engine's answer for a local file, kept under a YouTube link (no network here). */
    private fun cachedLink(id: String): String {
        host.ready()
        return "https://youtu.be/$id".also { MainActivity.saveCache(host.app, it, Engine.info(host.app, Site.file("$id.mp4", 300_000))) }
    }

    @Test fun sharedLinkPreviewsAndDownloadsAtTheLastQuality() {
        // The job's preset is asserted to equal this stored last_pick value.
        host.app.getSharedPreferences("prefs", 0).edit().putInt("last_pick", 480).apply()
        // The link sits between words and a trailing comma, so the sheet has to pick the URL out
        // of the surrounding text.
        val a = share("شوف ده " + cachedLink("s1") + "،")
        val j = Store.jobs.single()
        assertEquals(480, j.preset)
        host.until { texts(a.window.decorView).contains("تم التحميل") }
        assertTrue(texts(a.window.decorView).contains("s1"))
        assertEquals(Color.parseColor("#D9490B"), findText(a.window.decorView, "تم التحميل").currentTextColor)
        // The saved name is the title followed by the id in brackets; both are "s1" here.
        assertTrue(File(DownloadService.mediaDir(host.app), "s1 [s1].mp4").exists())
    }

    @Test fun textWithoutALinkSaysSoAndCloses() {
        val a = share("مفيش لينك هنا")
        assertEquals("توم داونلودر بياخد لينكات يوتيوب وتيك توك وفيسبوك وإنستجرام", ShadowToast.getTextOfLatestToast())
        host.until(5) { a.isFinishing }
    }

    @Test fun realSiteLinkEndsInTheFailureText() {
        host.ready()
        val a = share("https://www.tiktok.com/@x/video/1")
        // This link is not in the cache and no engine answer is seeded for it, so the test waits
        // up to 180 for the failure text.
        host.until(180) { texts(a.window.decorView).contains("فشل التحميل") }
    }

    @Test fun anotherQualityRedownloadsAndTheSameQualityAdoptsTheJob() {
        val link = cachedLink("s2")
        val a = share(link)
        val first = Store.jobs.single()
        findText(a.window.decorView, "صوت M4A").performClick()
        val second = Store.jobs.single()
        // Picking the audio entry cancels the first job and queues a replacement whose preset is
        // -1.
        assertTrue(first.cancelled); assertEquals(-1, second.preset)
        share(link)
        // Sharing the same link at the same quality reuses the running job instead of adding
        // another.
        assertEquals(listOf(second), Store.jobs.toList())
        assertEquals("الرابط ده بيتحمل بالفعل", ShadowToast.getTextOfLatestToast())
    }

    @Test fun closingCancelsAndOpenAppHandsTheJobToTheMainScreen() {
        val link = cachedLink("s3")
        val a = share(link)
        val j = Store.jobs.single()
        findText(a.window.decorView, "×").performClick()
        assertTrue(a.isFinishing); assertTrue(j.cancelled); assertTrue(Store.jobs.isEmpty())

        val b = share(link)
        val k = Store.jobs.single()
        findText(b.window.decorView, "افتح التطبيق").performClick()
        assertTrue(b.isFinishing); assertFalse(k.cancelled)
        val next = shadowOf(b).nextStartedActivity
        // The job id travels in the "fly_job" extra, and MainActivity started with it must show
        // the job's title rather than the fetch button's text.
        assertEquals(k.id, next.getStringExtra("fly_job"))
        val m = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        host.until { texts(m.window.decorView).let { it.contains(k.title) && !it.contains("هات الفيديو") } }
    }

    @Test fun sheetFollowsTheAppTheme() {
        Theme.set(host.app, true)
        val a = share("بدون لينك")
        // Theme.set with true must put the sheet's configuration into night mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }
}
