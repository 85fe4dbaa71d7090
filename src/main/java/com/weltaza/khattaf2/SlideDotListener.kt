/*
 * Both end and cancel null out host.dotAnim, so the host sees no slide running once the animator
 * stops either way.
 */
package com.weltaza.khattaf2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** Clears the in-flight dot-slide animation reference. */
internal class SlideDotListener(private val host: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) { host.dotAnim = null }
    override fun onAnimationCancel(animation: Animator) { host.dotAnim = null }
}
