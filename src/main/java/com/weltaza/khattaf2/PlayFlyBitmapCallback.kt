/*
 * Puts a loaded bitmap into the ImageView, posting it to the UI thread.
 */
package com.weltaza.khattaf2

import android.graphics.Bitmap
import android.widget.ImageView

internal class PlayFlyBitmapCallback(private val host: MainActivity, private val iv: ImageView) : (Bitmap) -> Unit {
    override fun invoke(bm: Bitmap) {
        host.ui.post { iv.setImageBitmap(bm) }
    }
}
