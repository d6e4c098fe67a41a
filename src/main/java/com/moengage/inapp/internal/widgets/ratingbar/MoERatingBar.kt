package com.moengage.inapp.internal.widgets.ratingbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.annotation.Keep
import com.moengage.inapp.internal.model.enums.RatingType

/**
 * The MoERatingBar is a custom subclass of the [BaseRatingBar] class. This class is responsible for
 * view a default rating bar with specified color.
 */
@SuppressLint("AppCompatCustomView")
@Keep
internal class MoERatingBar : BaseRatingBar {

    /**
     * 0 is a fully transparent ARGB value, so filled positions stay invisible until setColor() is
     * called.
     */
    private var color: Int = Color.TRANSPARENT

    /**
     * Every constructor fixes the type to RatingType.STAR.
     */
    constructor(context: Context) : super(context, RatingType.STAR, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, RatingType.STAR, attrs)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, RatingType.STAR, attrs, defStyleAttr)

    fun setColor(color: Int) {
        this.color = color
    }

    /**
     * The position is ignored, so every filled position gets the same color.
     */
    override fun getColorOn(position: Int): Int? {
        return color
    }

    /**
     * Unfilled positions are always transparent (0) and never null.
     */
    override fun getColorOff(position: Int): Int? {
        return Color.TRANSPARENT
    }
}
