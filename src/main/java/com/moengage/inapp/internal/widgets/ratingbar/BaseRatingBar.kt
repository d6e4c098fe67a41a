/*
 * Base of the in-app rating bars. It keeps RatingBar's touch, step and listener handling but draws
 * each position itself as a shape of its RatingType, outlined in the position's getColorOn colour so
 * that an unrated position shows too, and filled with getColorOn for the rated part and getColorOff
 * for the rest. Positions are 1-based, as rating values are; a null colour leaves that part undrawn.
 */
package com.moengage.inapp.internal.widgets.ratingbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.RatingBar
import com.moengage.inapp.internal.model.enums.RatingType
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@SuppressLint("AppCompatCustomView")
internal abstract class BaseRatingBar @JvmOverloads constructor(
    context: Context,
    private val ratingType: RatingType,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.ratingBarStyle
) : RatingBar(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * Colour of the rated part of [position], or null to draw nothing there.
     */
    abstract fun getColorOn(position: Int): Int?

    /**
     * Colour of the unrated part of [position], or null to draw nothing there.
     */
    abstract fun getColorOff(position: Int): Int?

    override fun onDraw(canvas: Canvas) {
        if (numStars <= 0) return
        val cellWidth = (width - paddingLeft - paddingRight).toFloat() / numStars
        val size = min(cellWidth, (height - paddingTop - paddingBottom).toFloat())
        if (size <= 0) return
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2
        for (index in 0 until numStars) {
            val left = paddingLeft + index * cellWidth + (cellWidth - size) / 2
            val shape = getShape(left, top, size)
            // The share of this position that is rated: 1 for a full position, 0.5 for a half.
            val filled = (rating - index).coerceIn(0f, 1f)
            getColorOff(index + 1)?.let { drawPart(canvas, shape, it, left + size * filled, left + size, top, size) }
            getColorOn(index + 1)?.let {
                drawPart(canvas, shape, it, left, left + size * filled, top, size)
                outline.color = it
                outline.strokeWidth = size / 20
                canvas.drawPath(shape, outline)
            }
        }
    }

    private fun drawPart(canvas: Canvas, shape: Path, color: Int, from: Float, to: Float, top: Float, size: Float) {
        if (to <= from) return
        paint.color = color
        canvas.save()
        canvas.clipRect(from, top, to, top + size)
        canvas.drawPath(shape, paint)
        canvas.restore()
    }

    private fun getShape(left: Float, top: Float, size: Float): Path {
        val centerX = left + size / 2
        val centerY = top + size / 2
        val outer = size / 2
        return Path().apply {
            if (ratingType == RatingType.STAR) {
                // Five outer points with inner points between them, starting at the top.
                for (point in 0 until 10) {
                    val radius = if (point % 2 == 0) outer else outer * 0.4f
                    val angle = -PI / 2 + point * PI / 5
                    val x = centerX + (radius * cos(angle)).toFloat()
                    val y = centerY + (radius * sin(angle)).toFloat()
                    if (point == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            } else {
                addCircle(centerX, centerY, outer, Path.Direction.CW)
            }
        }
    }
}
