/*
 * Shows text in which each "[img src=name/]" tag is drawn as a tinted drawable resource. The
 * setText override sends every incoming text through createSpannable. That wraps it in a
 * Spannable, and applyImageSpans replaces each tag with an ImageSpan built by createImageSpan. The
 * line height and text colour are read when setText is called, so a span keeps that size and tint
 * until the text is set again.
 */
package com.rallelix.diodict.five.view.textview

import android.content.Context
import android.text.Spannable
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import java.util.regex.Pattern

class TextViewWithImages : AppCompatTextView {

    companion object {

        // Replaces every "[img src=name/]" tag with the drawable of that name, sized to the line height
        private fun applyImageSpans(context: Context, spannable: Spannable, lineHeight: Int, colour: Int): Boolean {
            var imageChanged = false

            // \Q...\E quote the literal brackets and slash, and group 1 captures a name made of
            // letters, digits and underscores. For example, "[img src=ic_star/]" yields "ic_star"
            // as the resource name.
            val matcher = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E").matcher(spannable)

            while (matcher.find()) {
                var set = true

                // ImageSpans lying wholly inside the tag are removed so that reapplying replaces
                // them. If any overlapping span reaches outside the tag, this match gets no new
                // span.
                val tmpSpans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan::class.java)

                for (span in tmpSpans) {
                    if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span)
                    else {
                        set = false
                        break
                    }
                }

                val resname = spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim()

                // getIdentifier returns 0 when no drawable has that name. In that case the tag
                // characters stay as plain text.
                val id = context.resources.getIdentifier(resname, "drawable", context.packageName)

                if (set && id != 0) {
                    imageChanged = true

                    // The span covers the whole tag, so its characters are drawn as the image.
                    // With EXCLUSIVE_EXCLUSIVE, text typed at either edge is not covered by the
                    // span.
                    spannable.setSpan(
                            createImageSpan(context, id, lineHeight, colour),
                            matcher.start(),
                            matcher.end(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            return imageChanged
        }

        private fun createSpannable(context: Context, text: CharSequence, lineHeight: Int, colour: Int): Spannable {
            // Wraps the text in a Spannable so that spans can be attached to it.
            val spannable = Spannable.Factory.getInstance().newSpannable(text)

            applyImageSpans(context, spannable, lineHeight, colour)

            return spannable
        }

        private fun createImageSpan(context: Context, drawableResId: Int, size: Int, colour: Int): ImageSpan {
            val drawable = ContextCompat.getDrawable(context, drawableResId)
            // mutate() gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            drawable!!.mutate()
            drawable!!.setTint(colour)
            // The bounds are square, so with a line height of 40 the image is 40 by 40.
            // ALIGN_BOTTOM lines it up with the bottom of the line rather than the baseline.
            drawable!!.setBounds(0, 0, size, size)

            return ImageSpan(drawable!!, DynamicDrawableSpan.ALIGN_BOTTOM)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Whatever buffer type is requested, the text is stored as SPANNABLE so that the image
        // spans are kept.
        super.setText(createSpannable(context, text!!, lineHeight, currentTextColor), TextView.BufferType.SPANNABLE)
    }
}
