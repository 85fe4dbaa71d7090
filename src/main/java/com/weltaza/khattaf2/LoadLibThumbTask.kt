/*
 * Background task that picks the thumbnail for a library item. It first decodes the saved image.
 * For a video on Android 10 or later with no saved image, it grabs a frame from the media file.
 * The result is applied on the UI thread through activity.ui. With no bitmap, it shows a centered
 * wave icon for audio or a hook icon for video, tinted with activity.SEC.
 */
package com.weltaza.khattaf2

import android.graphics.BitmapFactory
import android.os.Build
import android.widget.ImageView

class LoadLibThumbTask(private val saved: java.io.File, private val f: java.io.File, private val audio: Boolean, private val activity: MainActivity, private val th: ImageView) : () -> Unit {
    override fun invoke() {
                var bmp: android.graphics.Bitmap? = try {
                    // The saved image is used only while the media file f still exists. Any decode
                    // error yields null.
                    if (saved.exists() && f.exists()) BitmapFactory.decodeFile(saved.absolutePath) else null
                } catch (t: Throwable) { null }
                // مفيش صورة مصغرة محفوظة: لقطة من الفيديو نفسه (إندرويد 10+) بدل الأيقونة
                if (bmp == null && !audio && Build.VERSION.SDK_INT >= 29 && f.exists()) {
                    // Target size is 480x270. A failure leaves bmp null, so the icon fallback
                    // applies.
                    try { bmp = android.media.ThumbnailUtils.createVideoThumbnail(f, android.util.Size(480, 270), null) } catch (t: Throwable) {}
                }
                // Copied to a val so the posted lambda captures a fixed value.
                val fb = bmp
                activity.ui.post {
                    if (fb != null) { th.scaleType = ImageView.ScaleType.CENTER_CROP; th.setImageBitmap(fb) }
                    else { th.scaleType = ImageView.ScaleType.CENTER; th.setImageResource(if (audio) R.drawable.ic_wave else R.drawable.ic_hook); th.setColorFilter(activity.SEC) }
                }
    }
}
