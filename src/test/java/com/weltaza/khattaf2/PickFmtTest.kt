/*
 * Tests pickFmt, shortLivedUrls and computeAvail on hand-built info JSON. f makes one format, info
 * wraps formats into an answer, and prog holds three files that have both video and audio. pickFmt
 * takes a height: 0 asks for the best and -1 for audio. A positive height takes the highest format
 * at or below it, or else the nearest above, marked as a fallback.
 */
package com.weltaza.khattaf2

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickFmtTest {
    /**
     * filesize is h + abr, so a taller or richer format is bigger. The default codecs give a file
     * with both video and audio; a = "none" makes it video-only and v = "none" audio-only.
     */
    private fun f(id: String, h: Int, v: String = "avc1", a: String = "mp4a", ext: String = "mp4", abr: Int = 0, proto: String = "https") =
        """{"format_id":"$id","url":"https://cdn/$id","ext":"$ext","protocol":"$proto","height":$h,"vcodec":"$v","acodec":"$a","abr":$abr,"filesize":${h + abr}}"""
    private fun info(vararg fs: String) = JSONObject("""{"formats":[${fs.joinToString(",")}]}""")
    private val prog = info(f("p360", 360), f("p720", 720), f("p1080", 1080))

    @Test fun progressivePicksTheHighestAtOrBelowElseTheNearestAbove() {
        MainActivity.pickFmt(prog, 720).let { assertEquals("p720", it.sel); assertEquals("720p", it.label); assertFalse(it.fallback) }
        // 0 asks for the best, which is the 1080 file.
        assertEquals("p1080", MainActivity.pickFmt(prog, 0).sel)
        // 480 is not offered, so the highest at or below it, 360, is chosen with no fallback flag.
        assertEquals("p360", MainActivity.pickFmt(prog, 480).sel)
        // Nothing is at or below 360, so the nearest above it, 480, is picked and fallback is set.
        MainActivity.pickFmt(info(f("p480", 480), f("p720", 720)), 360).let { assertEquals("p480", it.sel); assertTrue(it.fallback) }
        // The only format is an m3u8_native stream, and it is not taken, so sel is "none".
        assertEquals("none", MainActivity.pickFmt(info(f("hls", 720, proto = "m3u8_native")), 0).sel)
    }

    @Test fun videoOnlyIsMergedWithAudioTheContainerHolds() {
        val auds = arrayOf(f("a128", 0, v = "none", ext = "m4a", abr = 128), f("o160", 0, v = "none", a = "opus", ext = "webm", abr = 160))
        val js = info(f("p360", 360), f("v1080", 1080, a = "none"), *auds)
        // The 1080 video-only format beats the 360 file and is paired with the m4a audio. sel
        // joins both ids with +, aUrl is the audio link, and ext stays mp4.
        MainActivity.pickFmt(js, 0).let {
            assertEquals("v1080+a128", it.sel); assertEquals("https://cdn/a128", it.aUrl); assertEquals("mp4", it.ext)
        }
        // With webm video, the opus track is the one paired, giving w1080+o160.
        assertEquals("w1080+o160", MainActivity.pickFmt(info(f("w1080", 1080, a = "none", ext = "webm"), *auds), 0).sel)
        // Below the merged heights, the progressive file wins and no audio is added.
        MainActivity.pickFmt(js, 480).let { assertEquals("p360", it.sel); assertNull(it.aUrl) }
    }

    @Test fun audioTakesTheBestAudioOnlyElseAProgressiveFile() {
        val js = info(f("p360", 360), f("a64", 0, v = "none", ext = "m4a", abr = 64), f("a128", 0, v = "none", ext = "m4a", abr = 128))
        // -1 asks for audio: a128 beats a64 on bitrate, and the label names the M4A container.
        MainActivity.pickFmt(js, -1).let { assertEquals("a128", it.sel); assertEquals("صوت M4A", it.label); assertFalse(it.fallback) }
        // With no audio-only format, a file with video is used and fallback is set. Its url is
        // that of the 1080 file, the best one.
        MainActivity.pickFmt(prog, -1).let { assertTrue(it.fallback); assertEquals("https://cdn/p1080", it.url) }
    }

    @Test fun tiktokStreamLinksAreNotKept() {
        val pk = MainActivity.pickFmt(prog, 0)
        // Both jobs carry the same direct URL. Only the job whose link is on vm.tiktok.com has it
        // cleared.
        val tt = Job("https://vm.tiktok.com/ZM1", "t", "b", "", false, directUrl = pk.url)
        val yt = Job("https://youtu.be/x", "y", "b", "", false, directUrl = pk.url)
        MainActivity.shortLivedUrls(tt, pk); MainActivity.shortLivedUrls(yt, pk)
        assertNull(tt.directUrl); assertEquals(pk.url, yt.directUrl)
    }

    @Test fun chipsMarkTheHeightBandsAndAudioTheFormatsOffer() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Five flags come back. For 360, 720 and 1080 files with both tracks, the first, second
        // and fourth are set.
        assertArrayEquals(booleanArrayOf(true, true, false, true, false), a.computeAvail(prog))
        val js = info(f("p240", 240), f("v720", 720, a = "none"), f("a128", 0, v = "none", ext = "m4a", abr = 128))
        // The video-only 720 plus an m4a audio set the same flags as before and the fifth one too.
        assertArrayEquals(booleanArrayOf(true, true, false, true, true), a.computeAvail(js))
        // Video-only formats count only when there is audio to merge them with.
        assertArrayEquals(booleanArrayOf(true, false, false, true, false), a.computeAvail(info(f("p240", 240), f("v720", 720, a = "none"))))
    }
}
