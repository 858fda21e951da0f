/*
 * Builds a composite view that inflates the background image layout into itself and exposes its
 * container, main image and check image as fields; each constructor runs the same setup, so the
 * fields are set once construction ends.
 */
package com.rallelix.diodict.five.view.control

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import com.rallelix.diodict.five.R

class DictScreenCandidateImageView : RelativeLayout {
    lateinit var relativeLayout: RelativeLayout
    lateinit var imageView: ImageView
    lateinit var checkImageView: ImageView

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    private fun initViews() {
        // With this as root the layout is attached as a child and the returned view is this view,
        // so the lookups below search it.
        val view = inflate(context, R.layout.dict_screen_background_image_view, this)
        this.relativeLayout = view.findViewById(R.id.dictScreenBackgroundLayout)
        this.imageView = view.findViewById(R.id.dictScreenBackgroundImageView)
        this.checkImageView = view.findViewById(R.id.dictScreenImageCheckImageView)
    }
}
