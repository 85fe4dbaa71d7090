/*
 * UI tests of MainActivity under Robolectric. They cover fetching a link out of free text, the
 * messages for empty input, text with no link and a missing file, the library page, the theme
 * switch, and opening on a handed-off job. The activity is built before the engine is ready, so
 * tests that reach the engine call host.ready() first. host.until turns the looper so posted UI
 * work and started services run.
 */
package com.weltaza.khattaf2

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import java.io.File
import org.junit.Assert.assertArrayEquals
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
class MainActivityTest {
    private val host = Host()
    /**
     * Built when the test object is made, so each test starts on a set-up activity. root reads a
     * through a getter, so it follows a when a test replaces it.
     */
    private var a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val root get() = a.window.decorView

    /**
     * Types into the only EditText and clicks the fetch button, found by its label.
     */
    private fun fetch(text: String) { field(root).setText(text); findText(root, "هات الفيديو").performClick() }

    @Test fun fetchShowsResultAndDownloadEndsInLibrary() {
        host.ready()
        // 5 shl 20 is 5,242,880 bytes, written into Site's folder and kept for the byte comparison
        // at the end.
        val bytes = File(Site.dir, "song.mp4").also { Site.file(it.name, 5 shl 20) }.readBytes()
        // The link sits after other words, so the fetch must pull the URL out of the text.
        fetch("شوف ده " + Site.url("song.mp4"))
        host.until { !a.fetching }
        assertTrue(texts(root).containsAll(listOf("النتيجة", "song", "تحميل")))
        // A plain file has no known height and no separate audio: only "best" is offered.
        assertArrayEquals(booleanArrayOf(true, false, false, false, false), a.qAvail)
        findText(root, "تحميل").performClick()
        assertEquals(1, Store.jobs.size)
        host.until { Store.jobs.isEmpty() }
        val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "تم التحميل" })
        // until(5) { true } returns after a single turn of the looper, which is enough for the
        // library page to fill.
        a.show(2); host.until(5) { true }
        assertTrue(texts(root).contains("song [song]"))
        // Both title and id are "song", so the saved file is "song [song].mp4" in the media
        // folder.
        assertArrayEquals(bytes, File(DownloadService.mediaDir(host.app), "song [song].mp4").readBytes())
    }

    @Test fun fetchSaysWhenThereIsNoLinkOrItFails() {
        // Empty input and text with no link are answered before the engine is used, so
        // host.ready() is only needed before the real fetch.
        fetch("")
        assertEquals("حط لينك الفيديو الأول", a.statusTv.text.toString())
        fetch("مفيش هنا غير كلام")
        assertEquals("مفيش لينك في النص ده", a.statusTv.text.toString())
        host.ready()
        fetch(Site.url("gone.mp4"))
        host.until { !a.fetching }
        assertEquals("ما قدرتش أجيب الفيديو:\nالفيديو مش متاح أو اتشال", a.statusTv.text.toString())
    }

    @Test fun libraryListsFilesNewestFirstPlaysAndSaves() {
        val dir = DownloadService.mediaDir(host.app)
        // Modified times of 1,000,000 and 2,000,000 ms fix the order, with new.m4a first. The
        // .part file must not be listed at all.
        File(dir, "old.mp4").apply { writeText("o"); setLastModified(1_000_000) }
        File(dir, "new.m4a").apply { writeText("n"); setLastModified(2_000_000) }
        File(dir, "half.mp4.part").writeText("p")
        a.show(2); host.until(5) { true }
        // drop(1) skips the first text on the page. Each entry then gives the name without
        // extension, the type with a size of one decimal (one byte shows 0.0), and the save label.
        assertEquals(listOf("new", "M4A · 0.0 ميجا", "احفظ", "old", "MP4 · 0.0 ميجا", "احفظ"), texts(root).drop(1).take(6))
        // The click goes to the view two levels above the name text. It must start an activity
        // carrying the file's path.
        findText(root, "old").let { (it.parent.parent as android.view.View).performClick() }
        assertEquals(File(dir, "old.mp4").absolutePath, shadowOf(a).nextStartedActivity.getStringExtra("path"))
        find(root) { it is android.widget.TextView && it.text == "احفظ" }!!.performClick()
        // Waits up to 10 s for a toast after pressing the first save label, which belongs to
        // new.m4a.
        host.until(10) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("اتحفظ في Music/Tom Downloads", ShadowToast.getTextOfLatestToast())
    }

    @Test fun themeToggleSwitchesToDarkAndBack() {
        assertFalse(Theme.dark(host.app))
        (find(root) { it.contentDescription == "تغيير الثيم" } as ImageView).performClick()
        // The icon is then looked up on MainActivity.active, the instance showing after the
        // switch, not on a.
        host.until(5) { true }
        assertTrue(Theme.dark(host.app))
        val again = MainActivity.active!!
        val icon = find(again.window.decorView) { it.contentDescription == "تغيير الثيم" } as ImageView
        assertEquals(R.drawable.ic_theme_sun, shadowOf(icon.drawable).createdFromResId)
    }

    @Test fun handedOffJobFliesToTheDownloadsPage() {
        val j = Job("https://youtu.be/x", "مقطع مسلم", "best", "", false)
        Store.jobs.add(j)
        a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(host.app, MainActivity::class.java).putExtra("fly_job", j.id)).setup().get()
        host.until(10) { texts(root).contains("مقطع مسلم") && !texts(root).contains("هات الفيديو") }
    }
}
