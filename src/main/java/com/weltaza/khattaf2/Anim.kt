/*
 * Returns true only when the system animator duration scale is exactly zero.
 */
package com.weltaza.khattaf2

import android.content.Context
import android.provider.Settings

fun animOff(ctx: Context): Boolean {
    return Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
}
