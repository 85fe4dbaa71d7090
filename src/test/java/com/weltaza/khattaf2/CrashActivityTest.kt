/*
 * Checks the crash path end to end. An exception thrown on a background thread must start
 * CrashActivity with a "trace" extra. The activity must show that trace, and its copy button must
 * put exactly that text on the clipboard.
 */
package com.weltaza.khattaf2

import android.content.ClipboardManager
import android.content.Context
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashActivityTest {
    @Test fun uncaughtExceptionOpensTheCrashScreenWhoseButtonCopiesTheTrace() {
        val app = Host().app
        // join() waits for the worker thread to die, so the uncaught handler has already run and
        // queued the activity start before the next line looks for it.
        thread(name = "worker") { throw IllegalStateException("boom") }.join()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, i.component!!.className)
        val trace = i.getStringExtra("trace")!!
        // The trace begins with the name of the thread that threw, then the exception line.
        // Passing trace as the message prints the whole text if the check fails.
        assertTrue(trace, trace.startsWith("thread=worker\njava.lang.IllegalStateException: boom"))
        val a = Robolectric.buildActivity(CrashActivity::class.java, i).setup().get()
        assertTrue(texts(a.window.decorView).contains(trace))
        // findText matches a non-editable TextView whose text equals the label exactly, so this
        // clicks the copy button rather than the trace itself.
        findText(a.window.decorView, "نسخ").performClick()
        val cb = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(trace, cb.primaryClip!!.getItemAt(0).text.toString())
    }
}
