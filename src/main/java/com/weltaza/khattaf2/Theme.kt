/*
 * Saves the theme choice as "dark" or "light" in private preferences; any other or missing value
 * reads as light.
 */
package com.weltaza.khattaf2

import android.content.Context

/** وضع الثيم (فاتح/داكن). */
object Theme {
    private const val P = "khattaf_theme"
    fun dark(ctx: Context) = ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("mode","light")=="dark"
    fun set(ctx: Context, d: Boolean) = ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putString("mode", if(d)"dark" else "light").apply()
}
