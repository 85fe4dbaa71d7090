/*
 * Copies the first video track and, if there is one, the first audio track from two separate files
 * into one container without re-encoding. merge picks MP4 or WebM from the output extension, opens
 * one extractor per input and a muxer, and registers the tracks before starting the muxer. pump
 * then streams every video sample, followed by every audio sample, through one shared 1 MiB
 * buffer. The extractors and muxer are released in the finally block whether merging succeeds or
 * throws.
 */
package com.weltaza.khattaf2

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import java.io.File
import java.nio.ByteBuffer

/**
 * دمج صوت وفيديو منفصلين في ملف واحد بـ MediaMuxer من غير إعادة ترميز.
 * يدعم MP4 و WebM (WebM يحتاج أندرويد 8+).
 */
object Merger {

    class MergeError(m: String) : Exception(m)

    /**
     * True on API 26 and above, the same level merge requires for WebM output.
     */
    fun supported() = Build.VERSION.SDK_INT >= 26

    /**
     * يدمج. يرمي MergeError عند الفشل.
     * isCancelled → يوقف فوراً ويرمي DirectDownloader.Cancelled.
     */
    fun merge(video: File, audio: File, out: File, isCancelled: () -> Boolean) {
        // Removing any old output first means the size check after muxing only sees this run's
        // file.
        if (out.exists()) out.delete()
        // The extension is compared case-insensitively, and any extension other than webm produces
        // MP4.
        val isWebm = out.extension.lowercase() == "webm"
        val fmt = if (isWebm) {
            if (Build.VERSION.SDK_INT < 26) throw MergeError("دمج WebM محتاج أندرويد 8 أو أحدث")
            MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
        } else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4

        val vex = MediaExtractor().apply { setDataSource(video.absolutePath) }
        // If the audio source cannot be opened, the video extractor is already holding native
        // resources, so it is released before rethrowing.
        val aex = try { MediaExtractor().apply { setDataSource(audio.absolutePath) } }
            catch (t: Throwable) { vex.release(); throw t }
        val muxer = try { MediaMuxer(out.absolutePath, fmt) }
            catch (t: Throwable) { vex.release(); aex.release(); throw t }
        try {
            val vi = firstTrack(vex, "video/") ?: throw MergeError("ملف الفيديو مفيهوش تراك فيديو")
            // When this is null, aOut becomes -1 and is never written to.
            val ai = firstTrack(aex, "audio/")   // مفيش صوت منفصل → هاندمج الفيديو لوحده
            val vOut = muxer.addTrack(vex.getTrackFormat(vi))
            val aOut = if (ai != null) muxer.addTrack(aex.getTrackFormat(ai)) else -1
            muxer.start()
            // 1 shl 20 is 1,048,576 bytes; this buffer and info are reused across both pump calls.
            val buf = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            pump(vex, vi, muxer, vOut, buf, info, isCancelled)
            if (ai != null) pump(aex, ai, muxer, aOut, buf, info, isCancelled)
            // stop only runs on the success path, but release in finally still runs after an
            // exception.
            muxer.stop()
        } finally {
            // Guarding release keeps a failure there from skipping the extractor releases.
            try { muxer.release() } catch (_: Throwable) {}
            vex.release(); aex.release()
        }
        // An empty or missing output counts as a failure even when no exception was thrown.
        if (!out.exists() || out.length() == 0L) {
            out.delete(); throw MergeError("الدمج فشل")
        }
    }

    /**
     * Returns the index of the first track whose MIME starts with the prefix, so "video/avc"
     * matches "video/"; a missing MIME becomes "" and matches nothing.
     */
    private fun firstTrack(ex: MediaExtractor, prefix: String): Int? {
        for (i in 0 until ex.trackCount) {
            val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: ""
            if (mime.startsWith(prefix)) return i
        }
        return null
    }

    /**
     * Copies the samples of one track in extractor order to muxer track outIdx, checking for
     * cancellation before each sample.
     */
    private fun pump(ex: MediaExtractor, track: Int, muxer: MediaMuxer, outIdx: Int,
                     buf: ByteBuffer, info: MediaCodec.BufferInfo, isCancelled: () -> Boolean) {
        // Only this track is selected, so the reads return its samples alone; it is unselected
        // again on the way out.
        ex.selectTrack(track)
        var lastPts = -1L
        while (true) {
            if (isCancelled()) throw DirectDownloader.Cancelled()   // إلغاء فوري
            buf.clear()
            val n = ex.readSampleData(buf, 0)
            // A negative size marks the end of the track.
            if (n < 0) break
            info.offset = 0; info.size = n
            val pts = ex.sampleTime
            // Timestamps never go backward: source times 0, 33000, 20000 are written as 0, 33000,
            // 33000.
            if (pts >= lastPts) lastPts = pts      // pts مونوتوني لكل تراك (مطلوب للـ muxer)
            info.presentationTimeUs = lastPts
            info.flags = ex.sampleFlags
            muxer.writeSampleData(outIdx, buf, info)
            ex.advance()
        }
        ex.unselectTrack(track)
    }
}
