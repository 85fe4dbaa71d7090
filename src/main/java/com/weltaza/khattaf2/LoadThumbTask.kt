/*
 * Downloads the image at url, decodes it, stores it in activity.thumbCache under that url and
 * passes it to onDone. A network error or an undecodable stream is dropped silently, and onDone is
 * not called.
 */
package com.weltaza.khattaf2

import android.graphics.BitmapFactory
import java.net.URL

class LoadThumbTask(private val url: String, private val activity: MainActivity, private val onDone: (android.graphics.Bitmap) -> Unit) : () -> Unit {
    override fun invoke() {
            try {
                val bmp = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                // onDone runs on this worker thread, not on the UI thread.
                if (bmp != null) { activity.thumbCache[url] = bmp; onDone(bmp) }
            } catch (t: Throwable) {}
    }
}
