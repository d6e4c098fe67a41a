package com.moengage.inapp

import android.graphics.drawable.BitmapDrawable
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The drawables and animations that the in-app views load are packaged and resolve at run time.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun controlDrawablesAndFadeAnimationsLoad() {
        val drawables = listOf(
            R.drawable.moengage_inapp_close, R.drawable.moengage_inapp_fullscreen,
            R.drawable.moengage_inapp_minimise, R.drawable.moengage_inapp_mute,
            R.drawable.moengage_inapp_unmute, R.drawable.moengage_inapp_play,
            R.drawable.moengage_inapp_pause
        )
        val colours = drawables.map { id ->
            val bitmap = (context.getDrawable(id) as BitmapDrawable).bitmap
            (0 until bitmap.width * bitmap.height).map { bitmap.getPixel(it % bitmap.width, it / bitmap.width) }
                .first { it != 0 }
        }
        assertEquals("each control has its own colour", drawables.size, colours.toSet().size)
        assertTrue(AnimationUtils.loadAnimation(context, R.anim.fade_in) is AlphaAnimation)
        assertTrue(AnimationUtils.loadAnimation(context, R.anim.fade_out) is AlphaAnimation)
    }
}
