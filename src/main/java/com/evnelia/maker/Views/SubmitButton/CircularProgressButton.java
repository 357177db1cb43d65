/*
 * setProgress records the state, sets the text and background, and asks for a redraw. onDraw then
 * paints the turning arc or the tick over the button. While in progress, the arc keeps turning by
 * requesting a redraw on every animation frame. The tick is built on the first draw after progress
 * reaches 100.
 */
package com.evnelia.maker.Views.SubmitButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Progress 0 shows the text; 1 to 99 with indeterminate mode on show a turning arc; 100 shows the
 * complete state, whose tick DrawMarkAnimation draws.
 */
public class CircularProgressButton extends Button implements DrawingMarkListner {

    static final int STROKE_WIDTH = 6;
    static final int PROGRESS_COLOR = 0xFF3F51B5;
    static final int COMPLETE_COLOR = 0xFF43A047;

    private int mProgress;
    private boolean mIndeterminateProgressMode;
    private CharSequence mIdleText;
    private DrawMarkAnimation mMark;
    private float mArcStart;
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIdleText = getText();
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setColor(Color.WHITE);
        mArcPaint.setStrokeWidth(STROKE_WIDTH);
    }

    public void setIndeterminateProgressMode(boolean indeterminateProgressMode) {
        mIndeterminateProgressMode = indeterminateProgressMode;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // Dropping the mark means each arrival at 100 builds and plays the tick anew.
        mMark = null;
        if (progress == 0) {
            setText(mIdleText);
        } else {
            setText("");
            // Any value of 100 or more counts as complete. From 1 to 99 without indeterminate
            // mode, only the colour shows and no arc is drawn.
            setBackgroundColor(progress >= 100 ? COMPLETE_COLOR : PROGRESS_COLOR);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side sets the size, and the left offset centres the drawing horizontally.
        int size = Math.min(getWidth(), getHeight());
        if (mProgress >= 100) {
            if (mMark == null) {
                mMark = new DrawMarkAnimation(canvas, (getWidth() - size) / 2, size, this, STROKE_WIDTH);
                mMark.setCallback(this);
            }
            mMark.draw(canvas);
        } else if (mProgress > 0 && mIndeterminateProgressMode) {
            float left = (getWidth() - size) / 2f + STROKE_WIDTH;
            // A 270-degree arc, inset by the stroke width so the stroke is not clipped. It moves
            // 10 degrees per frame, a full turn every 36 frames.
            canvas.drawArc(left, STROKE_WIDTH, left + size - 2 * STROKE_WIDTH, size - STROKE_WIDTH, mArcStart, 270, false, mArcPaint);
            mArcStart = (mArcStart + 10) % 360;
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Counting mMark as this view's drawable lets its invalidation requests redraw the button.
        return who == mMark || super.verifyDrawable(who);
    }

    @Override
    public void DrawingFinished() {
        invalidate();
    }
}
