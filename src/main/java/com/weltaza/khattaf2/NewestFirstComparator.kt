/*
 * Orders files by modification time, newest first, by swapping arguments.
 */
package com.weltaza.khattaf2

import java.io.File

internal class NewestFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
