package com.weltaza.khattaf2

import com.weltaza.khattaf2.MainActivity.Fmt
import java.util.Comparator

class PickFmtHeightComparator1<T> : Comparator<Fmt> {
    /**
     * Orders formats by h, lowest first, via compareValues.
     */
    override fun compare(a: Fmt, b: Fmt): Int = compareValues(a.h, b.h)
}
