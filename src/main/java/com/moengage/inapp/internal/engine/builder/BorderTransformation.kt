/*
 * Redraws a bitmap into a new same-sized ARGB_8888 bitmap, clipped to a rounded rectangle and
 * outlined with a stroke. Radius and stroke width come from the optional Border times
 * densityScale; a null border gives square corners and a transparent stroke. transform hands the
 * source straight to addBorderToImage.
 */
package com.moengage.inapp.internal.engine.builder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.moengage.inapp.internal.engine.getColor
import com.moengage.inapp.internal.model.Border
import java.security.MessageDigest

internal class BorderTransformation(
    val border: Border?,
    private val densityScale: Float
) : BitmapTransformation() {

    override fun transform(
        pool: BitmapPool,
        bitmap: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        return addBorderToImage(bitmap, border, densityScale)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        /* no-op. */
    }

    private fun addBorderToImage(bitmap: Bitmap, border: Border?, densityScale: Float): Bitmap {

        // Final output
        val output =
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // Canvas drawing into the output bitmap
        val canvas = Canvas(output)
        // Get rounded radius
        val radius = (border?.radius ?: 0.0) * densityScale
        // For example, width 2.0 with densityScale 3.0 gives a 6-pixel stroke.
        val borderWidth = (border?.width ?: 0.0) * densityScale

        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)

        paint.isAntiAlias = true

        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL

        // The transparent background keeps the corners outside the rounded shape clear.
        canvas.drawARGB(0, 0, 0, 0)
        //draw rectangle with rounded radius
        canvas.drawRoundRect(rectF, radius.toFloat(), radius.toFloat(), paint)

        //Draw bitmap on rectangle
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // SRC_IN keeps image pixels only inside the white rounded shape drawn above.
        canvas.drawBitmap(bitmap, rect, rect, paint)

        // Draw border

        paint.color = border?.color?.getColor() ?: 0
        // The paint still uses SRC_IN, so the stroke only shows over existing image pixels.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderWidth.toFloat()

        // The stroke is centred on the bitmap edge, so only its inner half falls inside.
        canvas.drawRoundRect(rectF, radius.toFloat(), radius.toFloat(), paint)
        return output
    }
}
