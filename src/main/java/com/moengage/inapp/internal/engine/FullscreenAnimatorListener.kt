/*
 * Finishes expanding a nudge to fullscreen as its resize animation runs. Start notifies the shared
 * size-change listener. End stretches the layout, swaps the expand control for the minimise
 * control, unhooks itself and reports FULLSCREEN. Cancel and repeat do nothing.
 */
package com.moengage.inapp.internal.engine

import android.animation.Animator
import android.animation.AnimatorSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import android.widget.ImageView
import android.widget.RelativeLayout
import com.moengage.inapp.internal.model.enums.DisplaySize

internal class FullscreenAnimatorListener(
    private val helper: NudgesViewEngineHelper,
    private val primaryContainer: RelativeLayout,
    private val mediaContainer: FrameLayout,
    private val fullscreenController: ImageView,
    private val minimiseController: ImageView,
    private val animator: AnimatorSet
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        // The reported size is the one being left, and it is sent before any layout change.
        helper.onInAppDisplaySizeChangeListener?.onDisplaySizeChangeStart(DisplaySize.MINIMISED)
    }

    override fun onAnimationEnd(animation: Animator) {
        // Stretch the container and the media's parent to fill the screen
        val layoutParams = primaryContainer.layoutParams as LayoutParams
        layoutParams.height = MATCH_PARENT
        // OR keeps the existing horizontal gravity bits and adds TOP, so the full-height container
        // is anchored at the top.
        layoutParams.gravity = layoutParams.gravity or Gravity.TOP
        primaryContainer.layoutParams = layoutParams
        val linearLayout = mediaContainer.parent as View
        val paramsLL = linearLayout.layoutParams
        paramsLL.height = MATCH_PARENT
        linearLayout.layoutParams = paramsLL
        fullscreenController.visibility = View.GONE
        minimiseController.visibility = View.VISIBLE
        // Removing itself lets the same AnimatorSet take a different listener for the reverse
        // resize without this one running again.
        animator.removeListener(this)
        helper.onInAppDisplaySizeChangeListener?.onDisplaySizeChangeEnd(DisplaySize.FULLSCREEN)
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
