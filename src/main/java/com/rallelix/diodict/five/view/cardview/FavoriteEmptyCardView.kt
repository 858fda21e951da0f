/*
 * Shows the favorites shuffle area's empty state: the base class inflates card_favorite_empty with
 * all padding, elevation and corner radius cleared, then initCardView paints the background from
 * the theme's dioBackgroundColor.
 */
package com.rallelix.diodict.five.view.cardview

import android.content.Context
import android.util.AttributeSet
import com.rallelix.diodict.five.R

/**
 *
 * 즐겨찾기 랜덤뷰 중 즐겨찾기 하나도 없는 상태일때 노출할 CardView
 */
class FavoriteEmptyCardView(context: Context,
                            attrs: AttributeSet? = null,
                            defStyleAttr: Int = -1) : BaseCardView(context, attrs, defStyleAttr) {

    override val layoutId: Int
        get() = R.layout.card_favorite_empty

    override fun initCardView() {
        setCardBackgroundColor(getThemeColor(context, R.attr.dioBackgroundColor))
    }
}
