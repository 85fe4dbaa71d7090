/*
 * Selector that returns a format's size, used as a sort or max key.
 */
package com.weltaza.khattaf2

import com.weltaza.khattaf2.MainActivity.Fmt

object FmtSizeKey : (Fmt) -> Comparable<*> {
    override fun invoke(fmt: Fmt) = fmt.size
}
