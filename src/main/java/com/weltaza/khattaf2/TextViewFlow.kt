/*
 * Lays children out left to right and starts a new row when the next child would pass the
 * available width, with gapPx between items and between rows. onMeasure and onLayout apply the
 * same wrapping rule, so the children's positions fit the measured height.
 */
package com.weltaza.khattaf2

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** صف عناصر بيلف لسطر تحت لما العرض ميكفيش. */
class TextViewFlow(ctx: Context, private val gapPx: Int = 12) : ViewGroup(ctx) {
    override fun onMeasure(w: Int, h: Int) {
        val width = MeasureSpec.getSize(w)
        var curH = 0; var total = 0; var lineW = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            // Each child may take up to the full width; the height spec 0 is UNSPECIFIED.
            c.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0)
            // With width 100, gap 12 and two 60 px children, the second wraps because 72 + 60 >
            // 100. The lineW > 0 check puts a child wider than the row alone on its own row.
            if (lineW + c.measuredWidth > width && lineW > 0) {
                total += curH + gapPx; curH = 0; lineW = 0
            }
            lineW += c.measuredWidth + gapPx
            curH = maxOf(curH, c.measuredHeight)
        }
        // The measured width is always the spec size, whatever its mode.
        setMeasuredDimension(width, total + curH)
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l; var x = 0; var y = 0; var lineH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (x + c.measuredWidth > width && x > 0) { x = 0; y += lineH + gapPx; lineH = 0 }
            c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
            x += c.measuredWidth + gapPx
            lineH = maxOf(lineH, c.measuredHeight)
        }
    }
}
