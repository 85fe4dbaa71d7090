/*
 * Tests Engine.info and Diag against the Site helper and the engine process. info on a plain file
 * link must give a format with that file's URL. On a DASH manifest it must give a video format
 * with the manifest's height and an audio format without one. A missing file must fail with 404,
 * and the next request must still be answered after the engine_server.py child process is killed.
 * Diag must recognise corruption messages, restore yt-dlp from the bundled raw resource, and name
 * it in its report.
 */
package com.weltaza.khattaf2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val host = Host()

    /**
     * Each test waits for the app's engine to be ready first; an init error fails the test here.
     */
    @Before fun start() = host.ready()

    @Test fun infoResolvesLocalFileAndDashLinks() {
        val plain = Engine.info(host.app, Site.file("plain.mp4", 4096))
        val f = plain.getJSONArray("formats").getJSONObject(0)
        assertEquals(Site.url("plain.mp4"), f.getString("url"))
        assertEquals("default", plain.getString("__client"))

        Site.file("dv.mp4", 4096); Site.file("da.m4a", 1024)
        val dash = Engine.info(host.app, Site.mpd("d.mpd", 480, "dv.mp4", "da.m4a"))
        val kinds = (0 until dash.getJSONArray("formats").length()).map { dash.getJSONArray("formats").getJSONObject(it) }
            .associate { it.getString("vcodec") to it.optInt("height") }
        assertEquals(480, kinds["avc1.4d401e"]); assertEquals(0, kinds["none"])
    }

    @Test fun unresolvableLinkEndsInEngineErrorAndDeadEngineRestarts() {
        val err = runCatching { Engine.info(host.app, Site.url("missing.mp4")) }.exceptionOrNull()
        assertTrue(err?.message, err!!.message!!.contains("404"))
        // The engine process dies: the next request restarts it and answers.
        ProcessHandle.current().descendants().filter { it.info().arguments().orElse(emptyArray()).any { a -> a.endsWith("engine_server.py") } }
            .forEach { it.destroyForcibly(); it.onExit().get() }
        // The title comes back as the file's base name, plain2, so the engine answered after being
        // killed.
        assertEquals("plain2", Engine.info(host.app, Site.file("plain2.mp4", 2048)).getString("title"))
    }

    @Test fun corruptEngineIsToldAndHealed() {
        assertTrue(Diag.isCorrupt("zipimport.ZipImportError: bad local file header"))
        assertTrue(Diag.isCorrupt("ModuleNotFoundError: No module named 'yt_dlp'"))
        assertFalse(Diag.isCorrupt("HTTP Error 404: Not Found"))
        // The yt-dlp file under Diag.root is overwritten with junk. healEngine must put back a
        // copy whose length equals the bundled R.raw.ytdlp.
        val ytdlp = File(Diag.root(host.app), "yt-dlp/yt-dlp")
        ytdlp.writeText("broken")
        Diag.healEngine(host.app)
        assertEquals(host.app.resources.openRawResource(R.raw.ytdlp).use { it.readBytes().size }.toLong(), ytdlp.length())
        assertTrue(Diag.libOk(host.app))
        assertTrue(Diag.report(host.app).contains("yt-dlp"))
    }
}
