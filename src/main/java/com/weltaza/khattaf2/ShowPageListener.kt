/*
 * Cancel only releases pageAnim and leaves the views as they are; on end the outgoing alpha goes
 * back to 1, so that page is opaque when it is next shown.
 */
package com.weltaza.khattaf2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ScrollView

/** Finishes the outgoing page, resets alpha/offset, clears the anim lock (wired in show()). */
internal class ShowPageListener(private val outgoing: ScrollView, private val incoming: ScrollView, private val host: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        outgoing.visibility = View.GONE; outgoing.alpha = 1f
        incoming.translationY = 0f
        host.pageAnim = null
    }
    override fun onAnimationCancel(animation: Animator) { host.pageAnim = null }
}
