/*
 * When the fly animation ends, removes the overlay frame from the root view, then calls show(1) on
 * the host.
 */
package com.weltaza.khattaf2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import android.widget.FrameLayout

internal class PlayFlyEndListener(private val rootv: ViewGroup, private val ov: FrameLayout, private val host: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        rootv.removeView(ov); host.show(1)
    }
}
