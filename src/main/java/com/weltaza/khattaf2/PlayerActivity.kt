/*
 * Plays one local file full screen, taking the file path from the "path" extra and finishing at
 * once if that extra is missing. A MediaController provides the controls, errors show a toast with
 * their codes, and playback starts when the VideoView is prepared.
 */
package com.weltaza.khattaf2

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import java.io.File

/** مشغّل فيديو داخلي خفيف بـ Android SDK فقط (VideoView + MediaController). */
class PlayerActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val path = intent.getStringExtra("path") ?: run { finish(); return }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val vv = VideoView(this)
        root.addView(vv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        val mc = MediaController(this)
        mc.setAnchorView(vv)
        vv.setMediaController(mc)
        // Returning true marks the error as handled, so VideoView shows no dialog of its own.
        vv.setOnErrorListener { _, what, extra ->
            Toast.makeText(this, "تعذر تشغيل الملف ($what/$extra)", Toast.LENGTH_LONG).show(); true
        }
        vv.setVideoURI(Uri.fromFile(File(path)))
        vv.setOnPreparedListener { vv.start() }
    }
}
