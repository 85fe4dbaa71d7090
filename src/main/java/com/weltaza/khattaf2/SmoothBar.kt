/*
 * Custom-drawn progress bar holding a fraction from 0 to 1. setDirect jumps straight to a value,
 * while animateTo moves there linearly with a single animator and cancels the previous one first,
 * so two animations never race. Both paths clamp the value, report it through onValue and redraw.
 * onDraw paints a rounded track with a fill whose width is that fraction of the view.
 */
package com.weltaza.khattaf2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs

/**
 * شريط تقدّم مرسوم بالكود: setLight بيبدّل لون التعبئة، و animateTo بيحرّك
 * القيمة بـ ValueAnimator واحد داخلي.
 */
class SmoothBar(ctx: Context) : View(ctx) {

    /**
     * Changes only through setDirect or the animator, so it always stays within 0 to 1.
     */
    var value = 0f
        private set
    var onValue: ((Float) -> Unit)? = null
    private var anim: ValueAnimator? = null

    /**
     * Light mode uses the same orange at alpha 110 of 255.
     */
    var light: Boolean = false
        set(v) { field = v; fillP.color = if (v) Color.argb(110, 0xD9, 0x49, 0x0B) else Color.parseColor("#D9490B"); invalidate() }

    private val trackP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(26, 28, 26, 23) }
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#D9490B") }
    private val rect = RectF()

    fun setDirect(v: Float) {
        anim?.cancel(); anim = null
        value = v.coerceIn(0f, 1f); onValue?.invoke(value); invalidate()
    }

    /** حرّك لقيمة جديدة بأنيميشن واحد داخلي (بيكنسل أي اللي قبله). */
    fun animateTo(target: Float) {
        val t = target.coerceIn(0f, 1f)
        // When animOff(context) is true, the value is set at once with no animation.
        if (animOff(context)) { setDirect(t); return }
        anim?.cancel()
        val from = value
        // Small steps animate faster: 0.50 to 0.51 takes 120 ms, while 0.2 to 0.6 takes 240 ms.
        val dur = if (abs(t - from) < 0.02f) 120L else 240L
        anim = ValueAnimator.ofFloat(from, t).apply {
            duration = dur; interpolator = LinearInterpolator()
            addUpdateListener { value = it.animatedValue as Float; onValue?.invoke(value); invalidate() }
            start()
        }
    }

    override fun onDraw(c: Canvas) {
        // Thickness is capped at 8 dp; at density 2.0 in a 40 px view the bar is 16 px thick, with
        // top at 12.
        val h = minOf(height.toFloat(), 8f * resources.displayMetrics.density)
        val top = (height - h) / 2f
        val r = h / 2f
        rect.set(0f, top, width.toFloat(), top + h); c.drawRoundRect(rect, r, r, trackP)
        // On a 300 px view at 0.4 the fill is 120 px wide; nothing is drawn at 0.
        if (value > 0f) { rect.set(0f, top, width * value, top + h); c.drawRoundRect(rect, r, r, fillP) }
    }
}
