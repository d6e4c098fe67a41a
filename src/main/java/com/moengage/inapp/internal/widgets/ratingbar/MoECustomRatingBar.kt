/*
 * Draws a rating bar whose colours for each position come from a map of rating icons supplied
 * through `setRatingIcons`. The on colour is taken from the icon's selected-state background and
 * the off colour from its unselected-state background. Both return null when the position has no
 * icon or the background has no colour.
 */
package com.moengage.inapp.internal.widgets.ratingbar

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.annotation.Keep
import com.moengage.core.internal.logger.Logger
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.getColor
import com.moengage.inapp.internal.model.customrating.RatingIcon
import com.moengage.inapp.internal.model.enums.RatingType

@SuppressLint("AppCompatCustomView")
@Keep
internal class MoECustomRatingBar : BaseRatingBar {
    private val tag = "${MODULE_TAG}MoECustomRatingBar"

    /**
     * The map is keyed by position. It stays empty until `setRatingIcons` is called, so both
     * colour lookups return null before that.
     */
    private var ratingIcons: Map<Int, RatingIcon> = emptyMap()

    @JvmOverloads
    constructor(
        context: Context,
        ratingType: RatingType,
        attrs: AttributeSet? = null,
    ) : super(context, ratingType, attrs)

    constructor(
        context: Context,
        ratingType: RatingType,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, ratingType, attrs, defStyleAttr)

    override fun getColorOn(position: Int): Int? {
        Logger.print { "$tag getColorOn(): for position $position" }
        val onRatingAsset = ratingIcons[position] ?: return null
        // The colour model is turned into an Int by `getColor`. The result is null when the
        // selected state has no background colour.
        return onRatingAsset.selectedState.style.background.color?.getColor()
    }

    override fun getColorOff(position: Int): Int? {
        Logger.print { "$tag getColorOff(): for position $position" }
        val offRatingAsset = ratingIcons[position] ?: return null
        return offRatingAsset.unselectedState.style.background.color?.getColor()
    }

    fun setRatingIcons(ratingIcons: Map<Int, RatingIcon>) {
        Logger.print { "$tag setRatingIcons(): " }
        // The whole map reference is replaced, not merged, so positions missing from the new map
        // get no colour.
        this.ratingIcons = ratingIcons
    }
}
