/*
 * A button that paints a progress fill under its label. setProgress clamps the value and requests
 * a redraw. onDraw paints the fill rectangle first and then lets the button draw itself, so the
 * text lands on top of the fill.
 */
package com.rallelix.diodict.five.view.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.rallelix.diodict.five.R;

/**
 * The download popups' button: a label (price, "Download", "Update") until a download starts, then
 * a bar filled in proportion to the progress (0-100) under its text.
 */
public class ButtonProgressBar extends AppCompatButton {
    private static final int MAX_PROGRESS = 100;

    private final Paint progressPaint = new Paint();
    private int progress;

    public ButtonProgressBar(Context context) {
        this(context, null);
    }

    public ButtonProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ButtonProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.download_progress_color));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // The value is clamped to 0..100, so 130 becomes 100 and -5 becomes 0; the fill can never
        // run past the button's width.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0) {
            // The fill ends at width times progress over 100: at progress 40 on a 300-pixel button
            // it ends at x=120. The float divisor keeps the fraction that integer division would
            // drop.
            canvas.drawRect(0, 0, getWidth() * progress / (float) MAX_PROGRESS, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
