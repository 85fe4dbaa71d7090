/*
 * Selector that returns a format's abr, used as a sort or max key.
 */
package com.weltaza.khattaf2

import com.weltaza.khattaf2.MainActivity.Fmt

object FmtAbrKey : (Fmt) -> Comparable<*> {
    override fun invoke(fmt: Fmt) = fmt.abr
}
