/*
 * Full-screen crash report built in code, with no layout file. It takes the trace text from the
 * intent extra "trace" and shows a title, a copy button and the trace in a selectable, scrollable
 * view. The copy button puts the same text on the clipboard.
 */
package com.weltaza.khattaf2

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class CrashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "?" when launched without the extra, so the shown and copied text are
        // never null.
        val trace = intent.getStringExtra("trace") ?: "?"
        val INK = Color.parseColor("#1C1A17")
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.parseColor("#FAF7F1"))
        // Padding values are raw pixels, not dp, so how large they look depends on screen density.
        root.setPadding(48, 96, 48, 48)
        val title = TextView(this)
        title.text = "TOM DOWNLOADER " + "وقف" + " - " + "ابعت الشاشة دي"
        title.setTextColor(INK)
        title.textSize = 20f
        title.typeface = Fonts.bold(this)
        title.gravity = Gravity.CENTER
        val sv = ScrollView(this)
        val tv = TextView(this)
        tv.text = trace
        tv.setTextColor(INK)
        tv.textSize = 11f
        tv.setTextIsSelectable(true)
        sv.addView(tv)
        val copy = TextView(this)
        copy.text = "نسخ"
        copy.setTextColor(Color.WHITE)
        copy.textSize = 15f
        copy.typeface = Fonts.bold(this)
        copy.gravity = Gravity.CENTER
        copy.setBackgroundResource(R.drawable.bg_btn)
        copy.setPadding(24, 18, 24, 18)
        // Copies the whole trace string, not just any text the user has selected.
        copy.setOnClickListener {
            val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("trace", trace))
            Toast.makeText(this, "تم النسخ", Toast.LENGTH_SHORT).show()
        }
        root.addView(title)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The button sits between the title and the
        // trace, with 24 px margins above and below.
        root.addView(copy, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 24; bottomMargin = 24 })
        // Zero height with weight 1 lets the scroll view take all the remaining vertical space, so
        // a long trace scrolls instead of pushing the button off screen.
        root.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }
}
