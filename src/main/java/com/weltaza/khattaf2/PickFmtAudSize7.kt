package com.weltaza.khattaf2

import com.weltaza.khattaf2.MainActivity.Fmt

object PickFmtAudSize7 : (Fmt) -> Comparable<*> {
    /**
     * Key selector yielding a format's size as its sort value.
     */
    override fun invoke(it: Fmt) = it.size
}
