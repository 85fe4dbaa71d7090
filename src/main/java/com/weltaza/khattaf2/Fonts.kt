/*
 * Loads the three Cairo typefaces from the app's assets on first request and keeps each in a
 * volatile field, so later calls return the cached Typeface without reading the file again.
 */
package com.weltaza.khattaf2

import android.content.Context
import android.graphics.Typeface

/**
 * خطوط Cairo المدمجة في assets/fonts، تُحمَّل مرة واحدة عند أول طلب.
 */
object Fonts {
    @Volatile private var reg: Typeface? = null
    @Volatile private var semi: Typeface? = null
    @Volatile private var bold: Typeface? = null

    private fun load(c: Context, file: String): Typeface =
        Typeface.createFromAsset(c.applicationContext.assets, "fonts/$file")

    /**
     * Threads that call before the field is set may each load the file; the last write stays
     * cached.
     */
    fun regular(c: Context): Typeface =
        reg ?: load(c, "cairo_regular.ttf").also { reg = it }

    fun semibold(c: Context): Typeface =
        semi ?: load(c, "cairo_semibold.ttf").also { semi = it }

    fun bold(c: Context): Typeface =
        bold ?: load(c, "cairo_bold.ttf").also { bold = it }
}
