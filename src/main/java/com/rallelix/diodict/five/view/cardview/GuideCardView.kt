/*
 * Defines a card that shows the guide layout on a background taken from the guide card title color
 * resource.
 */
package com.rallelix.diodict.five.view.cardview

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.rallelix.diodict.five.R

class GuideCardView : BaseCardView {
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1) : super(
        context,
        attrs,
        defStyleAttr
    )

    override val layoutId: Int get() {
        return R.layout.card_guide
    }

    /**
     * Sets just the card background; any content comes from the layout that layoutId names.
     */
    override fun initCardView() {
        setCardBackgroundColor(
            ContextCompat.getColor(context, R.color.guide_card_title_background_color)
        )
    }
}
