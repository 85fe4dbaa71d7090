package com.weltaza.khattaf2

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Parallel ranged downloader: splits the file into N byte ranges, downloads them via
 * HttpURLConnection and writes them into one .part file that is renamed to the destination
 * when complete. Throws IOException on hard failure.
 */
object DirectDownloader {

    fun interface Sink {
        /** total may fall back to the caller's expected size */
        fun onBytes(done: Long, total: Long)
    }

    class State(val total: Long, val ends: LongArray, val pos: LongArray)

    /** Snapshot current per-range positions for resume persistence. */
    fun stateOf(total: Long, ends: LongArray, pos: LongArray): State = State(total, ends, pos)

    /** Thrown when the user cancelled; the .part file is deleted. */
    class Cancelled : IOException("cancelled")

    /** Thrown when the user paused; the .part file keeps its progress. */
    class Paused : IOException("paused")

    private const val UA = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    private fun open(url: String, headers: Map<String, String>?, range: String?): HttpURLConnection {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 20000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", UA)
            // Without this, a compressed body would not match byte offsets or the total.
            setRequestProperty("Accept-Encoding", "identity")
            headers?.forEach { (k, v) -> setRequestProperty(k, v) }
            // This is applied after the caller's headers, so it replaces any Range they pass.
            if (range != null) setRequestProperty("Range", range)
        }
        return conn
    }

    private fun LongArray.anyIndexed(f: (Int, Long) -> Boolean): Boolean {
        for (i in indices) {
            if (f(i, this[i])) return true
        }
        return false
    }

    fun download(
        url: String, headers: Map<String, String>?, dest: File, expected: Long,
        threads: Int, sink: Sink, isCancelled: () -> Boolean = { false },
        isPaused: () -> Boolean = { false },
        resume: State? = null, stateOut: AtomicReference<State?>? = null
    ) {
        val t0 = System.currentTimeMillis()
        if (isCancelled()) throw Cancelled()
        val tmp = File(dest.parentFile, dest.name + ".part")
        var firstBytes = false
        var paused = false

        // a single-range resume continues from its saved offset
        var probePos: Long = if (resume != null && resume.pos.size == 1) resume.pos[0] else 0L

        val justProbed: HttpURLConnection = open(url, headers,
            if (probePos > 0L) "bytes=$probePos-" else "bytes=0-")
        val code = justProbed.responseCode
        if (code !in 200..299) {
            justProbed.disconnect()
            throw IOException("HTTP $code")
        }
        val accepted = code == 206
        // A 200 sends the whole file from byte 0, so a single-range resume starts over.
        if (!accepted) probePos = 0L
        val total: Long = if (accepted) {
            // A header like "bytes 0-99/1000" gives 1000. A missing or "*" size falls back to
            // expected.
            val cr = justProbed.getHeaderField("Content-Range")
            cr?.substringAfterLast("/")?.toLongOrNull() ?: expected
        } else {
            // This is -1 when the server sends no length.
            val cl = justProbed.contentLengthLong
            if (cl > 0) cl else expected
        }
        if (total <= 0L) {
            justProbed.disconnect()
            throw IOException("مقدرتش أعرف حجم الملف")
        }

        // One range when the server ignores Range or the file is under 4 MiB. Otherwise one range
        // per 768 KiB, at least 2 and at most threads. For example, 10 MiB with 8 threads gives
        // min(8, 13) = 8.
        val n = if (!accepted || total < 4 * 1024 * 1024L) 1
                else minOf(threads.toLong(), (total / (768 * 1024L)).coerceAtLeast(2)).toInt()
                    .coerceAtMost(threads)
        val chunk = total / n
        // The last range takes the remainder. With total 10 and n 3, chunk is 3 and ends are 2, 5,
        // 9.
        val ends = LongArray(n) { i -> if (i == n - 1) total - 1 else (i + 1) * chunk - 1 }
        val starts = LongArray(n) { i -> i * chunk }
        // positions seeded from resume state when it matches the current split and size
        val pos = LongArray(n) { i ->
            if (resume != null && resume.pos.size == n && resume.total == total) resume.pos[i] else starts[i]
        }

        // only prepare a fresh file; a resumed part keeps existing bytes
        if (resume == null && tmp.exists()) tmp.delete()
        if (resume == null) {
            val raf = RandomAccessFile(tmp, "rw")
            // With several ranges the file is sized up front so each range writes at its own
            // offset. A single range grows as it is written.
            raf.setLength(if (n > 1) total else 0L)
            raf.close()
        }
        // A single range starts where the probe connection starts; several keep their positions.
        if (n == 1) pos[0] = probePos

        // This counts bytes already on disk from a resume. A fresh download starts at 0.
        val totalDone = AtomicLong(pos.sum() - starts.sum())
        // State keeps the pos array itself, so the published state follows progress as pumps
        // advance it.
        stateOut?.set(State(total, ends, pos))
        sink.onBytes(totalDone.get(), total)

        val errors = ConcurrentLinkedQueue<Throwable>()

        // copies range i from conn into tmp until the range is complete or the stream ends
        fun pump(conn: HttpURLConnection, i: Int) {
            val raf = RandomAccessFile(tmp, "rw")
            try {
                raf.seek(pos[i])
                val input = conn.inputStream
                val buf = ByteArray(64 * 1024)
                while (pos[i] <= ends[i]) {
                    if (isCancelled()) throw Cancelled()
                    if (isPaused()) throw Paused()
                    // Reads stop at the range end so a range never overwrites the next one.
                    val want = minOf(65536L, ends[i] - pos[i] + 1L).toInt()
                    val r = input.read(buf, 0, want)
                    // If the stream ends early, pos[i] keeps the progress and the caller's retry
                    // loop resumes from there.
                    if (r < 0) return
                    raf.write(buf, 0, r)
                    pos[i] += r
                    if (!firstBytes) {
                        firstBytes = true
                        Diag.tlog("direct: firstByte=${System.currentTimeMillis() - t0}ms n=$n")
                    }
                    sink.onBytes(totalDone.addAndGet(r.toLong()), total)
                }
            } finally {
                try { raf.close() } catch (ignored: Throwable) {}
                try { conn.disconnect() } catch (ignored: Throwable) {}
            }
        }

        // Ranges 1..n-1 run on their own threads, each opening its own connection.
        val rangeThreads = mutableListOf<Thread>()
        for (i in 1 until n) {
            rangeThreads.add(thread(name = "seg$i") {
                var attempt = 0
                while (pos[i] <= ends[i] && attempt < 5) {
                    attempt++
                    try {
                        if (isCancelled()) throw Cancelled()
                        if (isPaused()) throw Paused()
                        val c = open(url, headers, "bytes=${pos[i]}-${ends[i]}")
                        // A 200 would send the file from byte 0 into this range's offset, so
                        // anything but 206 counts as a failure.
                        if (c.responseCode != 206) {
                            c.disconnect()
                            throw IOException("HTTP ${c.responseCode}")
                        }
                        pump(c, i)
                    } catch (ce: Cancelled) {
                        errors.add(ce)
                        return@thread
                    } catch (pe: Paused) {
                        errors.add(pe)
                        return@thread
                    } catch (t: Throwable) {
                        // Only the fifth failure is recorded. Earlier ones are retried after 800
                        // ms from the current position.
                        if (attempt >= 5) {
                            errors.add(t)
                        } else {
                            try { Thread.sleep(800L) } catch (ignored: Throwable) {}
                        }
                    }
                }
            })
        }

        // range 0 runs here, first reusing the probed connection when it starts where range 0 is
        if (pos[0] != probePos) justProbed.disconnect()
        try {
            var attempt = 0
            while (pos[0] <= ends[0] && attempt < 5) {
                attempt++
                try {
                    // The probe's status was already checked, so only a new connection is tested
                    // for 206.
                    val conn = if (attempt == 1 && pos[0] == probePos) justProbed
                        else open(url, headers, "bytes=${pos[0]}-${ends[0]}")
                    if (conn !== justProbed && conn.responseCode != 206) {
                        conn.disconnect()
                        throw IOException("HTTP ${conn.responseCode}")
                    }
                    pump(conn, 0)
                } catch (ce: Cancelled) {
                    throw ce
                } catch (pe: Paused) {
                    throw pe
                } catch (t: Throwable) {
                    if (attempt >= 5) throw t
                    try { Thread.sleep(800L) } catch (ignored: Throwable) {}
                }
            }
        } catch (pe: Paused) {
            paused = true
        } catch (ce: Cancelled) {
            // Wait for the other ranges to stop writing before deleting the file.
            rangeThreads.forEach { it.join() }
            tmp.delete()
            throw Cancelled()
        } catch (t: Throwable) {
            errors.add(t)
        }

        rangeThreads.forEach { it.join() }

        // a pause keeps the .part file and its progress
        if (errors.any { it is Paused } || paused) throw Paused()
        // A pause from any range wins over a cancel, so the part file survives.
        if (errors.any { it is Cancelled }) {
            tmp.delete()
            throw Cancelled()
        }
        if (errors.isNotEmpty()) {
            tmp.delete()
            throw IOException("جزء من التحميل فشل: ${errors.peek()?.message ?: ""}")
        }
        // Repeated early stream ends can use up all attempts without recording an error. This
        // check catches the gap.
        if (pos.anyIndexed { i, p -> p <= ends[i] }) {
            tmp.delete()
            throw IOException("التحميل مش كامل")
        }

        // The old destination is removed first so the rename can replace it.
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) throw IOException("مقدرتش أحفظ الملف")
        Diag.tlog("direct: done ${System.currentTimeMillis() - t0}ms")
        sink.onBytes(total, total)
    }
}
