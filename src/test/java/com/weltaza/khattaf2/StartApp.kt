package com.weltaza.khattaf2

import android.content.Intent
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric as a person would and prints what the screen shows as it
 * changes. Run by name (README): -Dlink=URL puts URL in the main screen's field, presses fetch and
 * download; -Dshare="text" instead shares the text to the app's share sheet.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val host = Host()
    private var last = ""

    private fun print(root: View) {
        val now = texts(root).joinToString(" | ")
        if (now != last) { println("screen: $now"); last = now }
    }

    /** Two seconds of the app's clock, printing the screen as it changes. */
    private fun settle(root: View) = repeat(20) { host.until { print(root); true } }

    private fun click(root: View, text: String) { println("press: $text"); findText(root, text).performClick() }

    @Test fun run() {
        val share = System.getProperty("share")
        if (share != null) {
            val a = Robolectric.buildActivity(ShareSheetActivity::class.java,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)).setup().get()
            val root = a.window.decorView
            host.until(240) { print(root); a.isFinishing || Store.jobs.all { it.done } }
            settle(root)
        } else {
            val link = System.getProperty("link") ?: error("give -Dlink=URL or -Dshare=TEXT")
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = a.window.decorView
            print(root)
            host.ready()
            field(root).setText(link); println("type: $link")
            click(root, "هات الفيديو")
            host.until(120) { print(root); !a.fetching }
            print(root)
            if (a.curJson != null) {
                click(root, "تحميل")
                host.until(600) { print(root); Store.jobs.none { !it.done } }
                settle(root)
            }
            a.show(2)
            settle(root)
        }
        println("library: " + DownloadService.mediaDir(host.app).list()?.sorted())
    }
}
