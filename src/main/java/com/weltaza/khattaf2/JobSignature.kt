/*
 * Joins a job's fields into one string, so any change gives a different string; a job without a
 * file adds true, otherwise whether it exists.
 */
package com.weltaza.khattaf2

import java.io.File

internal object JobSignature : (Job) -> CharSequence {
    override fun invoke(j: Job): CharSequence =
        j.id + j.status + j.failed + j.cancelled + j.paused + j.fileSize + j.title + (j.thumbUrl ?: "") + (j.debug ?: "") + (j.resolution ?: "") + j.savedAt + j.doneAt + (j.file?.let { File(it).exists() } ?: true)
}
