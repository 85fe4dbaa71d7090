/*
 * Wraps a Job as a no-argument predicate reporting its paused flag.
 */
package com.weltaza.khattaf2

internal class JobPaused(private val job: Job) : () -> Boolean {
    override fun invoke(): Boolean {
        return job.paused
    }
}
