/*
 * Progress callback for one job's bar: every update sets the spoken description, but a spoken
 * announcement happens only when the percentage reaches a new 25-point step.
 */
package com.weltaza.khattaf2

class BuildJobCardProgress(private val bar: SmoothBar, private val activity: MainActivity, private val job: Job) : (Float) -> Unit {
    override fun invoke(p: Float) {
            // إعلان التقدم لقارئ الشاشة عند كل 25٪ فقط بدل كل تحديث
            val pct = (p * 100).toInt()
            bar.contentDescription = "التحميل $pct بالمئة"
            // Example: p = 0.62 gives pct 62 and bucket 50. It is announced only if accMarks holds
            // less than 50 for this job.
            val bucket = when { pct >= 100 -> 100; pct >= 75 -> 75; pct >= 50 -> 50; pct >= 25 -> 25; else -> 0 }
            val seen = activity.accMarks[job.id] ?: 0
            if (bucket > seen) {
                activity.accMarks[job.id] = bucket
                bar.announceForAccessibility("التحميل $bucket بالمئة")
            }
    }
}
