/*
 * Handles the animation that shrinks a fullscreen nudge back. On start it restores the container's
 * gravity from the payload position and reports that the change is beginning. On end it swaps the
 * minimise control for the expand control, unhooks itself and reports MINIMISED.
 */
package com.moengage.inapp.internal.engine

import android.animation.Animator
import android.animation.AnimatorSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.moengage.inapp.internal.model.enums.DisplaySize

internal class MinimiseAnimatorListener(
    private val helper: NudgesViewEngineHelper,
    private val primaryContainer: RelativeLayout,
    private val minimiseController: ImageView,
    private val fullscreenController: ImageView,
    private val animator: AnimatorSet
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        // Gravity is reset from the payload's position when the animation starts, whereas the
        // fullscreen listener changes layout only at the end.
        setLayoutGravity(
            helper.sdkInstance,
            primaryContainer.layoutParams as FrameLayout.LayoutParams,
            helper.payload.position
        )
        // The size given is the one being left, FULLSCREEN.
        helper.onInAppDisplaySizeChangeListener?.onDisplaySizeChangeStart(DisplaySize.FULLSCREEN)
    }

    override fun onAnimationEnd(animation: Animator) {
        minimiseController.visibility = View.GONE
        fullscreenController.visibility = View.VISIBLE
        // Unhooking lets the shared AnimatorSet take the fullscreen listener next without this one
        // firing again.
        animator.removeListener(this)
        helper.onInAppDisplaySizeChangeListener?.onDisplaySizeChangeEnd(DisplaySize.MINIMISED)
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
