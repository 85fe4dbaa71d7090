package com.weltaza.khattaf2

import com.weltaza.khattaf2.MainActivity.Fmt

object MergePickAbr4 : (Fmt) -> Comparable<*> {
    /**
     * Key selector yielding a format's abr as its sort value.
     */
    override fun invoke(it: Fmt) = it.abr
}
