package com.rallelix.diodict.five.view.cardview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

/**
 *
 * CardView 기초(부모) 클래스
 *
 */
abstract class BaseCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1
) : CardView(context, attrs, defStyleAttr) {

    /**
     * Runs from the base constructor, before any subclass property initializers, so layoutId and
     * initCardView() must not depend on subclass fields set in their declarations.
     */
    init {
        initInflate()
        initInstances()
    }

    private fun initInflate() {
        // Inflates with this view as root and attaches the children, so subclass views are
        // reachable once this returns.
        inflate(context, layoutId, this)
    }

    private fun initInstances() {

        /* Content padding 을 모두 0으로 설정해준다. */
        setContentPadding(0, 0, 0, 0)
        setPadding(0, 0, 0, 0)

        useCompatPadding = false

        // Both View elevation and card elevation are cleared so no shadow is drawn and no shadow
        // space is reserved.
        this.elevation = 0f
        this.cardElevation = 0f

        radius = 0f

        // Called last so subclasses can override the zeroed padding, elevation and radius set
        // above.
        initCardView()
    }

    /**
     * 카드뷰의 레이아웃 타입을 결정하여 반환
     *
     * @return 카드뷰 레이아웃 타입
     */
    abstract val layoutId: Int

    /**
     * 카드뷰 초기화 함수
     */
    abstract fun initCardView()

    /**
     * Theme attr 를 읽어서 호출한 곳으로 반환하는 함수
     *
     * @param context        Context
     * @param attributeColor 테마에서 사용하는 Color Attribute ID
     * @return Attribute 가 가진 Color
     */
    protected fun getThemeColor(context: Context, @AttrRes attributeColor: Int): Int {
        val value = TypedValue()
        // The attribute must resolve to a colour resource reference; a raw colour value leaves
        // resourceId at 0 and getColor then throws.
        context.theme.resolveAttribute(attributeColor, value, true)
        return ContextCompat.getColor(context, value.resourceId)
    }
}
