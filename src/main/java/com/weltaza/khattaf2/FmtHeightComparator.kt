/*
 * Orders formats by h in ascending order. compareValues ranks a null value below any other.
 */
package com.weltaza.khattaf2

import com.weltaza.khattaf2.MainActivity.Fmt

class FmtHeightComparator : Comparator<Fmt> {
    override fun compare(a: Fmt, b: Fmt): Int = compareValues(a.h, b.h)
}
